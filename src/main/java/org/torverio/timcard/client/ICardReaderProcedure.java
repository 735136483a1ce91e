package org.torverio.timcard.client;

import org.torverio.datawrapper.IJdbcSupplier;

/**
 * A panel that takes the card ids the CardReader reads while it is the reader's procedure.
 */
public interface ICardReaderProcedure {

    /**
     * Lets the reader show its state on this panel's signal label.
     */
    public void bindSignalLabel();

    public void doProcess(String cardId);

    public void setCardReader(CardReader reader);

    public void setJdbcSupplier(IJdbcSupplier supplier);
}
