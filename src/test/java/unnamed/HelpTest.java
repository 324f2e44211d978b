/*
 * Opens three entries of the More menu, compares each screen's text with labels laid out the way
 * the game shows them, and returns with the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// G10: the help texts, the controls help and the about screen, from More
public class HelpTest {
    private static void showsAndGoesBack(String entry, String title, String texts) {
        Phone.choose(entry);
        Phone.awaitMenu(title);
        assertEquals(texts, Phone.texts());
        Phone.press(Phone.SOFT_RIGHT);
        // Each return must land on the More menu again, so the next choose starts from there.
        Phone.awaitMenu(AlpineMain.labels[13]);
    }

    @Test
    public void moreMenuShowsHelpControlsAndAbout() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        Phone.choose(l[13]);
        Phone.awaitMenu(l[13]);
        showsAndGoesBack(l[31], l[31], l[75] + "¬¬" + l[66] + "¬¬" + l[88] + "¬¬" + l[91] + "¬¬" + l[92] + "\n");
        // The controls screen lists eight labels, one per line.
        showsAndGoesBack(l[25], l[25], String.join("\n", l[26], l[42], l[27], l[44], l[28], l[45], l[29], l[43]) + "\n");
        showsAndGoesBack(l[14], l[14], "AlpineSki¬V 1.0.0¬¬" + l[33] + "\n");
    }
}
