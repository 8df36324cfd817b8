/**
 * Stand-in for the SMS billing service behind ShopScreen's paid options. The real service is not
 * rebuilt here: no message is sent, and every request answers unpaid.
 */
public class PaymentManager {

    public PaymentManager() {
    }

    /**
     * Asks for count premium messages to be sent; true would mean they were paid for.
     */
    public boolean sendSms(int count) {
        return false;
    }
}
