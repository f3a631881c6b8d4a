package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoucherScannerActivityTest {

    @Test
    public void decodesTheVoucherIdFromACameraFrame() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("VOUCHER-4711", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        assertEquals("VOUCHER-4711", VoucherScannerActivity.decode(frame, 200, 200));
        // A frame without a code gives nothing, so scanning goes on.
        assertNull(VoucherScannerActivity.decode(new byte[200 * 200 * 3 / 2], 200, 200));
    }
}
