/** Billing stand-in for tests that need a paid answer: every request counts as paid. */
public class PayingPaymentManager extends PaymentManager {
    @Override
    public boolean sendSms(int count) {
        return true;
    }
}
