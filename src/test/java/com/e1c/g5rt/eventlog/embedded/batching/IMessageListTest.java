/*
 * Checks that the two message accessors of IMessageList return their fixed texts, compared as
 * exact strings.
 */
package com.e1c.g5rt.eventlog.embedded.batching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IMessageListTest {
    @Test
    void messagesGiveTheirTexts() {
        assertEquals("Журнал не готов к записи сообщений.", IMessageList.Messages.notReadyToWrite());
        assertEquals("Исполнение неожиданно прервано.", IMessageList.Messages.interrupted());
    }
}
