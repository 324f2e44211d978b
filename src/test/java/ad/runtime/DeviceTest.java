package ad.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Phone;
import unnamed.MenuScreen;
import unnamed.TransitionScreen;

// A1: a platform that matches no model of the JAD's list: the model chooser; the chosen model is
// kept, and the next launch does not ask again
public class DeviceTest {
    @Test
    public void unknownPlatformAsksForTheModelOnce() throws Exception {
        // The model list is split over numbered attributes; the trailing comma gives no empty
        // choice
        try (Gameport phone = new Gameport("AD-DeviceList0: Nokia_N73,Nokia_6300,", "AD-DeviceList1: SonyEricsson_K750i")) {
            phone.launch(DeviceTest.class, "chooseModel");
            phone.launch(DeviceTest.class, "modelKept");
        }
        try (Gameport phone = new Gameport("AD-DeviceList0: Nokia_N73")) {
            // A new phone with no kept model, so the chooser appears again
            phone.launch(DeviceTest.class, "oneModel");
        }
    }

    public static void chooseModel() {
        Phone.start();
        Gameport.await(21, "Autodetected model: MicroEmulator-2.0");
        ResultScreen.Field model = Gameport.field("model");
        // Underscores in the list are shown as spaces
        assertEquals("Nokia N73|Nokia 6300|SonyEricsson K750i", model.choice.getString(0) + "|" + model.choice.getString(1) + "|" + model.choice.getString(2));
        model.choice.setSelectedIndex(2, true);
        Gameport.press("Proceed");
        Phone.await("the game", () -> TransitionScreen.current instanceof MenuScreen);
        // The chosen model is kept in its own record, as the bytes of its name
        assertEquals("SonyEricsson K750i", new String(Gameport.record("ADModel3")));
    }

    // a list of one model is a choice, not a tick box: Proceed keeps its name
    public static void oneModel() {
        Phone.start();
        Gameport.await(21, "Autodetected model");
        Gameport.press("Proceed");
        assertEquals("Nokia N73", new String(Gameport.record("ADModel3")));
    }

    public static void modelKept() {
        Phone.start();
        // The second launch goes straight to the agreement screen, with no chooser
        Gameport.await(2, "User agreement");
        assertEquals("SonyEricsson K750i", new String(Gameport.record("ADModel3")));
    }
}
