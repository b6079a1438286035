/**
 * Stand-in for the publisher's billing and more-games link, a service that cannot be had here. It
 * only names the address the exit screen opens: the system property addpayment.url, or by default
 * an address on this machine.
 */
public final class AddPayment {

    public static String getURL() {
        return System.getProperty("addpayment.url", "http://localhost:8080/");
    }
}
