package com.callania.metronomewifi.network.message;

import com.callania.metronomewifi.play.Tape;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Передача позиции на ленте расчета времени воспроизведения,
 * позиции данной ленты и ленты с шагами воспроизведения.
 */
public final class ResponsePlayingDetails extends Response {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    // Поставщик пустых лент для внесения сведений,
    // полученных при приеме сообщения.
    public final ClearTapeProvider clearTapeProvider;

    // Позиция на ленте расчета времени воспроизведения,
    // которой соответствует данная позиция на ленте текущего воспроизведения.
    public long startNanoTime;

    // Позиция данный на ленте текущего воспроизведения.
    public int startElementId;

    // Последовательность шагов воспроизведения,
    // содержащая позицию на ленте текущего воспроизведения.
    public Tape tape;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public ResponsePlayingDetails(
            MWFMessageHandler handler,
            ClearTapeProvider clearTapeProvider) {
        super(handler);
        this.clearTapeProvider = clearTapeProvider;
        // The code is fixed at construction and survives reuse from the pool.
        setActionCode(Protocol.ACTION_RESPONSE_PLAYING_DETAILS);
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    /**
     * Получение позиции на ленте текущего воспроизведения.
     *
     * @return Позиция на ленте текущего воспроизведения.
     */
    public int getStartElementId() {
        return startElementId;
    }

    /**
     * Получение позиции на ленте расчета времени воспроизведения,
     * которой соответствует позиция {@link #getStartElementId()}
     * на ленте текущего воспроизведения.
     *
     * @return Позиция на ленте расчета времени воспроизведения,
     * которой соответствует позиция {@link #getStartElementId()}
     * на ленте текущего воспроизведения.
     */
    public long getStartNanoTime() {
        return startNanoTime;
    }

    /**
     * Получение последовательности шагов воспроизведения,
     * содержащей позицию {@link #getStartElementId()}
     * на ленте текущего воспроизведения.
     *
     * @return Последовательность шагов воспроизведения,
     * содержащая позицию {@link #getStartElementId()}
     * на ленте текущего воспроизведения.
     */
    public Tape getTape() {
        return tape;
    }

    /**
     * Инициализация данными, подлежащими отсылке.
     *
     * @param request Запрос, на который создается этот ответ.
     * @param startNanoTime Позиция на ленте расчета времени воспроизведения,
     * которой соответствует данная позиция на ленте текущего воспроизведения.
     * @param startElementId Позиция данный на ленте текущего воспроизведения.
     * @param tape Последовательность шагов воспроизведения,
     * содержащая данную позицию на ленте текущего воспроизведения.
     */
    public void init(
            Request request,
            long startNanoTime,
            int startElementId,
            Tape tape) {
        super.init(request);
        this.startNanoTime = startNanoTime;
        this.startElementId = startElementId;
        // The tape is stored by reference; it is not copied.
        this.tape = tape;
    }

    @Override
    public void receiveData(DataInputStream dis) throws IOException {
        startNanoTime = dis.readLong();
        // -1 marks a response with no playing details. In that case startElementId and tape are
        // not read and keep whatever this pooled instance held before.
        if (startNanoTime != -1) {
            startElementId = dis.readInt();
            // Each received message takes a tape from the provider before loading into it.
            tape = clearTapeProvider.provideClearTape();
            tape.load(dis);
        }
    }

    @Override
    public void sendData(DataOutputStream dos) throws IOException {
        super.sendData(dos);
        // Sends the details only when both a time and a tape are present. Otherwise only -1
        // follows the id: 4 + 8 + 8 = 20 bytes in total.
        if ((startNanoTime != -1) && (tape != null)) {
            dos.writeLong(startNanoTime);
            dos.writeInt(startElementId);
            tape.save(dos);
        } else {
            // Even when startNanoTime is already -1, the marker is written here explicitly.
            // Because of this branch, a null tape never reaches save().
            dos.writeLong(-1);
        }
    }

    //****************************************************************************
    // Auxiliary classes
    //****************************************************************************
    public interface ClearTapeProvider {

        Tape provideClearTape();
    }
}
