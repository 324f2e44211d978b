package ad.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TokenizerTest {
    @Test
    public void doubledDelimiterStandsForItselfAndEncodeFieldWritesIt() {
        Tokenizer t = new Tokenizer("Q:L:wap:A:View:http:://wap.gameport.example", ':');
        assertEquals("Q", t.nextToken());
        t.nextToken();
        t.nextToken();
        t.nextToken();
        assertEquals("View", t.nextToken());
        assertEquals("http://wap.gameport.example", t.nextToken());
        assertNull(t.nextToken());

        String value = "a|b||c|";
        Tokenizer back = new Tokenizer("name#" + Tokenizer.encodeField(value, '|') + "|next", '|');
        assertEquals("name#" + value, back.nextToken());
        assertEquals("next", back.nextToken());
    }

    @Test
    public void trailingDelimiterEndsWithAnEmptyPiece() {
        Tokenizer t = new Tokenizer("+sms|4444|70|", '|');
        assertEquals("+sms", t.nextToken());
        assertEquals("4444", t.nextToken());
        assertEquals("70", t.nextToken());
        assertEquals("", t.nextToken());
        assertNull(t.nextToken());
    }
}
