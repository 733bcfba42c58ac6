/*
 * Checks Tool's rounding, time format, byte and int conversions, pixel-to-dip conversion and GPS
 * check, plus MyTxtFile's byte mapping, each against fixed inputs.
 */
package tordevik.bluetoothcomsimplify40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class HelpersTest extends AppTestBase {

    @Test
    public void toolRoundsFormatsAndMaps() {
        // Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
        assertEquals(3.0f, Tool.sishewuru0(2.5f), 0f);
        assertEquals(-3.0f, Tool.sishewuru0(-2.5f), 0f);
        assertEquals(2.4f, Tool.sishewuru1(2.36f), 0f);
        assertEquals(0.1f, Tool.sishewuru1(0.05f), 0f);
        assertTrue(Tool.GetCureentTime().matches("[0-2]\\d:[0-5]\\d"));
        // 200 as a signed byte is 200 - 256 = -56; GetInt maps back into 0..255.
        assertEquals(-56, Tool.GetByte(200));
        assertEquals(127, Tool.GetByte(127));
        assertEquals(200, Tool.GetInt((byte) -56));
        assertEquals(255, Tool.GetInt((byte) -1));
        // 301 / 2 = 150.5, which rounds up to 151.
        assertEquals(151, Tool.px2dip(301, 2.0f));

        Locale locale = Locale.getDefault();
        // Results must not change with the locale's decimal sign or digits.
        Locale.setDefault(Locale.GERMANY); // decimal comma
        assertEquals(2.4f, Tool.sishewuru1(2.36f), 0f);
        Locale.setDefault(new Locale("ar", "EG")); // Arabic-Indic digits
        assertEquals(3.0f, Tool.sishewuru0(2.5f), 0f);
        Locale.setDefault(locale);

        setGps(false);
        assertFalse(Tool.checkGPSIsOpen(app));
        setGps(true);
        assertTrue(Tool.checkGPSIsOpen(app));
    }

    @Test
    public void myTxtFileMapsBytesBothWays() {
        MyTxtFile file = new MyTxtFile();
        assertEquals(-1, file.GetByte(255));
        assertEquals(0, file.GetByte(0));
        assertEquals(128, file.GetInt((byte) -128));
        assertEquals(5, file.GetInt((byte) 5));
    }
}
