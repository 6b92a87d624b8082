package com.example.pbfaisinoterminaldriver.pbfSocketManager;

/**
 * Called on the server's reading thread once for each chunk read from an accepted connection.
 */
public interface IServerSocketHandler {
    /**
     * Срабатывает после accept
     *
     * @param data Массив байт, считанный из сокета
     */
    public void OnDataFromServerSocket(byte[] data, PBFServerSocketManager serverSocketManager);
}
