/*
 * CVV token filled by createCvvToken from the server reply.
 */
package app.payment.model;

public class CvvToken {

    public String  id;
    public long    validTo;
    public long    createdAt;
    public Boolean used;
	
}
