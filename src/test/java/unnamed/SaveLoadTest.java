/*
 * Saves and reads back the slots and chosen text lines through script commands. It checks that
 * MicroEmulator writes the record store file under the test's user.home. The first read runs
 * before anything is stored, so it must leave the persistent data and the first text line as they
 * were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Engine.script;

import java.io.File;

import org.junit.Test;

public class SaveLoadTest {

    /**
     * Searches the directory tree depth first. listFiles returns null for a plain file, and the
     * null check ends that branch.
     */
    static boolean found(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().equals(name) || found(files[i], name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSlotsAndChosenLinesAreStoredAndReadBackAndAMissingStoreRestoresNothing() throws Exception {
        Engine.startFrozen();
        Level.persistentData[6] = 5;
        Engine.run(script(0x1F, 0x36, 2, 1, 0x1F, 0x27, 0x02), 1);
        assertEquals(5, Level.persistentData[6]);
        assertEquals("MAP|", TextRenderer.textLines[0]);

        Engine.run(script(0x1E, 1, 0x10, 0x27, 0x1F, 0x29, 1, 3, 0x1F, 0x36, 2, 1, 0x1F, 0x26, 0x02), 1);
        assertTrue(found(new File(System.getProperty("user.home"), ".microemulator"), "Elocom.rs"));
        // Wiping the data and changing the line means the later equalities can only come from the
        // stored record.
        java.util.Arrays.fill(Level.persistentData, (byte) 0);
        TextRenderer.textLines[0] = "changed|";
        Engine.run(script(0x1F, 0x36, 2, 1, 0x1F, 0x27, 0x1F, 0x28, 2, 3, 0x02), 1);
        assertEquals(10000, Level.variables[2]);
        assertEquals("MAP|", TextRenderer.textLines[0]);
    }
}
