package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableJoinTest {

    @Test
    public void sittingDownOpensTheTableWithFourSeatsAndTheTip() throws Exception {
        TableCanvas canvas = Emulator.sit("入座");
        assertEquals(9, canvas.phase);
        for (int i = 0; i < 4; i++) {
            assertTrue(canvas.table.players[i].user.name.length() > 0);
        }
        assertEquals(3, canvas.table.players[3].user.name.startsWith("玩家") ? 3 : -1);
    }
}
