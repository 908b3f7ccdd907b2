/*
 * Checks that MsgBean's names and numbers map both ways for each listed push type, and that
 * unknown values get the fallback name and -1.
 */
package com.brariren.miehb.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MsgBeanTest {
    @Test
    public void typeNamesMapBackToTheirTypes() {
        for (int type : new int[] {121, 122, 123, 124, 14}) {
            assertEquals(type, MsgBean.getPassFlag(MsgBean.getPassName(type)));
        }
        assertEquals("支付宝", MsgBean.getPassName(122));
        assertEquals("未知消息类型", MsgBean.getPassName(12));
        assertEquals(-1, MsgBean.getPassFlag("未知消息类型"));
    }
}
