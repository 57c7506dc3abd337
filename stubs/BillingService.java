// Stand-in for the operator's SMS billing service, which is not rebuilt here: it always answers unpaid.
// Only a test's own call to answerPaid(true) makes it answer paid.
public final class BillingService {
   private static boolean paid = false;

   public static boolean send(String message, int price) {
      return paid;
   }

   public static void answerPaid(boolean answer) {
      paid = answer;
   }
}
