/*
 * Keeps app settings in a string-keyed map that the constructor fills with defaults, next to
 * public fields for contact details, service options and the connection endpoint. applyOverrides
 * writes each name/value entry of addresses into that map, replacing the seeded values. The typed
 * getters then parse the stored strings back into ints, floats or strings, so overrides are
 * visible only after applyOverrides has run. getEndpoint builds a ConnectionInfo from message and
 * paymentMode.
 */
package app.model;

import net.melroro.ConnectionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AppConfig {
    public String email, phone;
    public String serviceName, company;
    public String message = ""; // endpoint
    public String vehicle;
    /**
     * Only paymentMode has an explicit initializer; mode gets Java's default of 0 anyway.
     * paymentMode is passed into the ConnectionInfo that getEndpoint builds.
     */
    public int mode, paymentMode = 0;
    /**
     * These fields are separate from the price_multiplier and time_multiplier settings, and
     * getPriceMultiplier and getTimeMultiplier read the map, not these fields.
     */
    public double priceMultiplier = 0D, timeMultiplier = 0D;
    /**
     * applyOverrides writes each NameValue in this list into settings under its key.
     */
    public ArrayList<NameValue> addresses = new ArrayList<>();
    public ArrayList<ServiceOption> services = new ArrayList<>();
    /**
     * Values are kept as Strings even though the map type allows any Serializable, because every
     * getter casts the stored value to String.
     */
    private HashMap<String, Serializable> settings = new HashMap<>();

    public ConnectionInfo getEndpoint() {
        String wsAddress = "";
        String host = "";
        if(this.message != null && !this.message.isEmpty()) {
            if (this.message.startsWith("ws://") || this.message.startsWith("wss://"))
                wsAddress = this.message;
            else host = this.message;
        }
        // An empty or null message yields an empty WebSocket address and host.
        return new ConnectionInfo(wsAddress, host, this.paymentMode);
    }

    public AppConfig() {
        // Every key is seeded as a String: ints go through Integer.toString and floats through
        // Float.toString, so 1.2f is stored as "1.2" and 500 as "500.0". The seeded values match
        // the defaults the getters pass, so a getter's default matters only for a key that is
        // never seeded or is overridden with null.
        this.settings.put("app_mode", Integer.toString(1));
        this.settings.put("max_order_length", Integer.toString(50000));
        this.settings.put("min_order_length", Integer.toString(100));
        this.settings.put("max_dist_from_city_center_to_order", Integer.toString(50000));
        this.settings.put("max_pickup_advance_time", Integer.toString(1209600));
        this.settings.put("min_pickup_advance_time", Integer.toString(900));
        this.settings.put("payment_method_voucher_enabled", Integer.toString(0));
        this.settings.put("payment_method_espago_enabled", Integer.toString(0));
        this.settings.put("show_enter_end_address_to_see_price", Integer.toString(0));
        this.settings.put("order_summary_message", "");
        this.settings.put("destination_address_enabled", Integer.toString(1));
        this.settings.put("geocoder_type_android", Integer.toString(2));
        this.settings.put("reverse_geocoder_type_android", Integer.toString(2));
        this.settings.put("here_api_id_android", "");
        this.settings.put("here_api_code_android", "");
        this.settings.put("paterson_taxi_enabled", Integer.toString(0));
        this.settings.put("price_multiplier", Float.toString(1.2f));
        this.settings.put("time_multiplier", Float.toString(1.2f));
        this.settings.put("call_to_driver_enabled", Integer.toString(0));
        this.settings.put("call_to_company_enabled", Integer.toString(1));
        this.settings.put("price_currency", "pln");
        this.settings.put("bills_enabled", Integer.toString(0));
        this.settings.put("here_autocomplete_language", "pl-PL,pl;q=0.9,en-US;q=0.8,en;q=0.7");
        this.settings.put("hide_pickup_date", Integer.toString(0));
        this.settings.put("show_additional_option_simple_block", Integer.toString(0));
        this.settings.put("uber_enabled", Integer.toString(0));
        this.settings.put("destination_address_required", Integer.toString(0));
        this.settings.put("clickable_footer", Integer.toString(0));
        this.settings.put("no_gps_dialog_enabled", Integer.toString(0));
        this.settings.put("update_user_location", Integer.toString(1));
        this.settings.put("corporates_catalog_url", "");
        this.settings.put("city_geocoder_url", "");
        this.settings.put("voucher_api_url", "");
        this.settings.put("hotel_mode_enabled", Integer.toString(0));
        this.settings.put("hotel_mode_pin", "1111");
        // This value is stored as "500.0", so it must be read with getFloat; Integer.parseInt
        // would not accept it.
        this.settings.put("max_estimated_price", Float.toString(500));
        this.settings.put("price_guaranteed_when_addresses_are_accurate", Integer.toString(0));
        this.settings.put("price_guaranteed_always", Integer.toString(0));
        this.settings.put("discount_enabled", Integer.toString(0));
        this.settings.put("stop_monitoring_when_order_on_stock", Integer.toString(0));
        this.settings.put("fixy_enabled", Integer.toString(0));
        this.settings.put("fixy_title", "Fixy");
        this.settings.put("fixy_price_multiplier_min", Float.toString(1.1f));
        this.settings.put("fixy_price_multiplier_max", Float.toString(1.3f));
        this.settings.put("info_message", "");
        this.settings.put("service_shopping_enabled", Integer.toString(0));
        this.settings.put("service_medicines_enabled", Integer.toString(0));
        this.settings.put("service_parcel_enabled", Integer.toString(0));
        this.settings.put("service_premium_enabled", Integer.toString(0));
        this.settings.put("service_parcel_message", "");
        this.settings.put("service_premium_message", "");
        this.settings.put("asap_order_enabled", Integer.toString(1));
        this.settings.put("show_taxi_simulation_results", Integer.toString(1));
    }

    /**
     * Any exception, including an unparsable string or a value that is not a String, returns 0
     * rather than d. d is returned only when the key is absent or maps to null.
     */
    private float getFloat(String name, float d) {
        Object value = this.settings.get(name);
        if(value != null) {
            try {
                return Float.parseFloat((String)value);
            } catch (Exception ex) {
                return 0;
            }
        }
        return d;
    }

    /**
     * The stored value must be a decimal integer string: "1" gives 1, but "1.0" makes
     * Integer.parseInt throw NumberFormatException out to the caller. d applies only to an absent
     * or null entry.
     */
    private int getInt(String name, int d) {
        Object value = this.settings.get(name);
        if(value != null)
            return Integer.parseInt((String)value);
        return d;
    }

    /**
     * The stored string is returned as it is, and d is used only for an absent or null entry; an
     * empty string stays empty and is not replaced by d.
     */
    private String getString(String name, String d) {
        Object value = this.settings.get(name);
        if(value != null)
            return (String)value;
        return d;
    }

    public int getMaxOrderLength() {
        return getInt("max_order_length", 50000);
    }

    public int getMaxPickupAdvanceTime() {
        return getInt("max_pickup_advance_time", 1209600);
    }

    public int getMinOrderLength() {
        return getInt("min_order_length", 100);
    }

    public int getMinPickupAdvanceTime() {
        return getInt("min_pickup_advance_time", 900);
    }

    public int getNoGpsDialogEnabled() {
        return getInt("no_gps_dialog_enabled", 0);
    }

    public String getOrderSummaryMessage() {
        return getString("order_summary_message", "");
    }

    public int getPatersonTaxiEnabled() {
        return getInt("paterson_taxi_enabled", 0);
    }

    public int getPaymentMethodEspagoEnabled() {
        return getInt("payment_method_espago_enabled", 0);
    }

    public int getPaymentMethodVoucherEnabled() {
        return getInt("payment_method_voucher_enabled", 0);
    }

    public String getPriceCurrency() {
        return getString("price_currency", "pln");
    }

    public int getPriceGuaranteedAlways() {
        return getInt("price_guaranteed_always", 0);
    }

    public int getPriceGuaranteedWhenAddressesAccurate() {
        return getInt("price_guaranteed_when_addresses_are_accurate", 0);
    }

    /**
     * Reads the map entry, which is seeded as "1.2", not the priceMultiplier field.
     */
    public float getPriceMultiplier() {
        return getFloat("price_multiplier", 1.2f);
    }

    /**
     * private_policy_http is not seeded by the constructor, so this returns "" unless an override
     * supplies it.
     */
    public String getPrivatePolicyHttp() {
        return getString("private_policy_http", "");
    }

    public int getReverseGeocoderType() {
        return getInt("reverse_geocoder_type_android", 2);
    }

    public int getServiceMedicinesEnabled() {
        return getInt("service_medicines_enabled", 0);
    }

    public int getServiceParcelEnabled() {
        return getInt("service_parcel_enabled", 0);
    }

    public String getServiceParcelMessage() {
        return getString("service_parcel_message", "");
    }

    public int getServicePremiumEnabled() {
        return getInt("service_premium_enabled", 0);
    }

    public String getServicePremiumMessage() {
        return getString("service_premium_message", "");
    }

    public int getServiceShoppingEnabled() {
        return getInt("service_shopping_enabled", 0);
    }

    public int getShowAdditionalOptionSimpleBlock() {
        return getInt("show_additional_option_simple_block", 0);
    }

    public int getShowEnterEndAddressToSeePrice() {
        return getInt("show_enter_end_address_to_see_price", 0);
    }

    public int getShowTaxiSimulationResults() {
        return getInt("show_taxi_simulation_results", 1);
    }

    public int getStopMonitoringWhenOrderOnStock() {
        return getInt("stop_monitoring_when_order_on_stock", 0);
    }

    public int getAsapOrderEnabled() {
        return getInt("asap_order_enabled", 1);
    }

    public float getTimeMultiplier() {
        return getFloat("time_multiplier", 1.2f);
    }

    public int getBillsEnabled() {
        return getInt("bills_enabled", 0);
    }

    public int getUberEnabled() {
        return getInt("uber_enabled", 0);
    }

    public int getCallToCompanyEnabled() {
        return getInt("call_to_company_enabled", 1);
    }

    public int getUpdateUserLocation() {
        return getInt("update_user_location", 1);
    }

    public int getCallToDriverEnabled() {
        return getInt("call_to_driver_enabled", 0);
    }

    /**
     * internal_test_mode is not seeded, so this returns 0 unless an override supplies it.
     */
    public int getInternalTestMode() {
        return getInt("internal_test_mode", 0);
    }

    /**
     * Entries are applied in list order, so a later pair with the same key replaces an earlier
     * one, and a pair with a null value makes the matching getter fall back to its default.
     * Nothing is removed, so seeded keys not named in addresses keep their values.
     */
    public void applyOverrides() {
        for(NameValue pair : this.addresses) {
            this.settings.put(pair.key, pair.value);
        }
    }

    public String getCorporatesCatalogUrl() {
        return getString("corporates_catalog_url", "");
    }

    public String getCityGeocoderUrl() {
        return getString("city_geocoder_url", "");
    }

    public String getVoucherApiUrl() {
        return getString("voucher_api_url", "");
    }

    public int getDestinationAddressEnabled() {
        return getInt("destination_address_enabled", 1);
    }

    public int getDestinationAddressRequired() {
        return getInt("destination_address_required", 0);
    }

    public int getDiscountEnabled() {
        return getInt("discount_enabled", 0);
    }

    /**
     * fixy_constraint is not seeded, so the default of 1 applies unless an override supplies it.
     */
    public int getFixyConstraint() {
        return getInt("fixy_constraint", 1);
    }

    public int getFixyEnabled() {
        return getInt("fixy_enabled", 0);
    }

    public float getFixyPriceMultiplierMax() {
        return getFloat("fixy_price_multiplier_max", 1.3f);
    }

    public float getFixyPriceMultiplierMin() {
        return getFloat("fixy_price_multiplier_min", 1.1f);
    }

    public String getFixyTitle() {
        return getString("fixy_title", "Fixy");
    }

    public int getGeocoderType() {
        return getInt("geocoder_type_android", 2);
    }

    public String getHereApiCode() {
        return getString("here_api_code_android", "");
    }

    public String getHereApiId() {
        return getString("here_api_id_android", "");
    }

    public String getHereAutocompleteLanguage() {
        return getString("here_autocomplete_language", "pl-PL,pl;q=0.9,en-US;q=0.8,en;q=0.7");
    }

    public int getHidePickupDate() {
        return getInt("hide_pickup_date", 0);
    }

    /**
     * history_orders_enabled is not seeded, so the default of 1 applies unless an override
     * supplies it.
     */
    public int getHistoryOrdersEnabled() {
        return getInt("history_orders_enabled", 1);
    }

    public String getHotelModePin() {
        return getString("hotel_mode_pin", "1111");
    }

    public String getInfoMessage() {
        return getString("info_message", "");
    }

    public int getMaxDistFromCityCenterToOrder() {
        return getInt("max_dist_from_city_center_to_order", 50000);
    }

    public float getMaxEstimatedPrice() {
        return getFloat("max_estimated_price", 500);
    }
}
