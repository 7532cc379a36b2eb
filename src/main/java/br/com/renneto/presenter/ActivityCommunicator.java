package br.com.renneto.presenter;

/**
 * Lets the child screens tell the host activity which medium was chosen and which upload ended.
 */
public interface ActivityCommunicator {

    /**
     * Receives 1 to 4 for a photo, 6 for video, -1 otherwise.
     */
    void botaoEscolhido(int numero);

    void verificaTasks(int numero);
}
