package com.garrevel.cnative.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.core.model.Xm1Frame;
import com.garrevel.cnative.core.protocol.Xm1Parser;
import com.garrevel.cnative.core.sync.PacketGroupAccumulator;

import org.junit.Test;

/** XM1 parsing and the HW, SYS, PORT, CELL grouping that uploads rest on. */
public class Xm1AndGroupingTest {
    @Test
    public void parserSkipsNoiseNormalisesKeysAndDropsEmptyValues() {
        Xm1Frame frame = Xm1Parser.parse("\u0000##XM1,sys, soc:76 ,t:,bad,:x,TIME:90");
        assertEquals("SYS", frame.packetType);
        assertEquals("76", frame.get("SOC"));
        assertEquals("90", frame.get("TIME"));
        assertNull(frame.get("T"));
        assertEquals("FULL", Xm1Parser.parse("XM1,WHAT,SOC:1").packetType);
        assertThrows(IllegalArgumentException.class, () -> Xm1Parser.parse("  "));
        assertThrows(IllegalArgumentException.class, () -> Xm1Parser.parse("XM2,SYS,SOC:1"));
    }

    private static PacketGroupAccumulator.Result feed(PacketGroupAccumulator groups, long seq, String frame) {
        return groups.accept(Xm1Parser.parse(frame), seq);
    }

    @Test
    public void consecutiveGroupCompletesWithItsOrdinalAndMergedSnapshot() {
        PacketGroupAccumulator groups = new PacketGroupAccumulator();
        feed(groups, 10, "XM1,HW,UID:U1");
        feed(groups, 11, "XM1,SYS,SOC:50");
        feed(groups, 12, "XM1,PORT,USBW:3");
        PacketGroupAccumulator.Result result = feed(groups, 13, "XM1,CELL,CELLS:3.3");
        assertTrue(result.complete);
        assertEquals("G1-10", result.groupId);
        assertEquals(java.util.List.of(10L, 11L, 12L, 13L), result.frameSeqs);
        assertEquals("50", result.snapshot.get("SOC"));
        assertEquals("U1", result.snapshot.get("UID"));
        assertFalse("after completion a group must start with HW", feed(groups, 14, "XM1,SYS,SOC:49").complete);
    }

    @Test
    public void gapWrongOrderOrUidConflictDropsThePartialGroup() {
        String[][] breaks = {
                {"12", "XM1,SYS,SOC:50"},          // gap in the sequence
                {"11", "XM1,PORT,USBW:3"},         // PORT before SYS
                {"11", "XM1,SYS,UID:U2,SOC:50"}};  // another device's UID
        for (String[] cut : breaks) {
            PacketGroupAccumulator groups = new PacketGroupAccumulator();
            feed(groups, 10, "XM1,HW,UID:U1");
            feed(groups, Long.parseLong(cut[0]), cut[1]);
            long next = Long.parseLong(cut[0]) + 1;
            feed(groups, next, "XM1,PORT,USBW:3");
            assertFalse(cut[1], feed(groups, next + 1, "XM1,CELL,CELLS:3.3").complete);
        }
    }

    @Test
    public void hwInTheMiddleStartsANewGroup() {
        PacketGroupAccumulator groups = new PacketGroupAccumulator();
        feed(groups, 1, "XM1,HW,UID:U1");
        feed(groups, 2, "XM1,SYS,SOC:50");
        feed(groups, 3, "XM1,HW,UID:U1");
        feed(groups, 4, "XM1,SYS,SOC:51");
        feed(groups, 5, "XM1,PORT,USBW:3");
        PacketGroupAccumulator.Result result = feed(groups, 6, "XM1,CELL,CELLS:3.3");
        assertTrue(result.complete);
        assertEquals("G2-3", result.groupId);
        assertEquals("51", result.snapshot.get("SOC"));
    }
}
