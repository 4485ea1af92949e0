package unnamed;

import javax.microedition.midlet.MIDlet;

// STAND-IN for the operator billing service that the game asks for its purchases (payCode "01".."06").
// It is not the real service: it charges nothing and answers every request "unpaid", so every purchase
// check stays in force. Only a test's own call may set `paid`.
public class PayDialog {
    static boolean paid;

    public static boolean pay(MIDlet midlet, GameCanvas canvas, String description, String priceCode,
            String priceUnit, String payCode, String channel, int price) {
        System.out.println("billing stand-in: " + payCode + " (" + price + ") " + (paid ? "paid" : "unpaid"));
        return paid;
    }

    public static void notifyPaid(String payCode, int count) {
        System.out.println("billing stand-in: delivered " + payCode);
    }
}
