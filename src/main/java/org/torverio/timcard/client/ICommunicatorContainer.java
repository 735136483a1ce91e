package org.torverio.timcard.client;

/**
 * Holds the Communicator in use, which a settings change replaces.
 */
public interface ICommunicatorContainer {

    public Communicator getCommunicator();

    public void setCommunicator(Communicator communicator);
}
