package com.example.pbfaisinoterminaldriver.pbfSocketManager;

/**
 * Receives data and connection-loss events from a client socket manager; SAClientSocketManager
 * calls both methods on its reading thread.
 */
public interface IClientSocketHandler {
    /**
     * Срабатывает при чтении из клиентского сокета
     *
     * @param data Массив байт считанный из сокета
     * @param clientSocketManager PBFClientSocketManager
     */
    public void OnDataFromClientSocket(byte[] data, PBFClientSocketManager clientSocketManager);

    /**
     * Обработчик события потери связи с хостом банка
     * @param clientSocketManager PBFClientSocketManager
     * @param isConnectionLost признак потери связи с хостом
     */
    public void onBankHostConnectionLost(PBFClientSocketManager clientSocketManager, boolean isConnectionLost);
}
