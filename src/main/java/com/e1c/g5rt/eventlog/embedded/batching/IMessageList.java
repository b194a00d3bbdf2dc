/*
 * Declares localized messages for the batching package; the shared Messages instance is built by
 * LocalizableFactory, with Russian defaults.
 */
package com.e1c.g5rt.eventlog.embedded.batching;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessageList {
    IMessageList Messages = (IMessageList) LocalizableFactory.create(IMessageList.class);

    @RuString("Журнал не готов к записи сообщений.")
    String notReadyToWrite();

    @RuString("Исполнение неожиданно прервано.")
    String interrupted();
}
