/*
 * Round-trips each message kind through MWFMessageDelivery over in-memory byte streams. send
 * writes a message to a DataOutputStream; receive rebuilds it from a DataInputStream using the
 * pool's blank instances; handle then calls the matching method of the recording handler, so the
 * handled list shows which method ran. The tests check the exact sizes of fixed-size forms, that
 * responses echo the request id, that a playing-details response carries the tape only when
 * playing, and that unknown codes read as null without stopping the next message.
 */
package com.callania.metronomewifi.network.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.callania.metronomewifi.network.interact.Interactor;
import com.callania.metronomewifi.network.interact.Message;
import com.callania.metronomewifi.play.Tape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wire form of each message kind: written by one party, read back and handled by the other (tapes use Android collections). */
@RunWith(RobolectricTestRunner.class)
public class MWFMessageDeliveryTest {

    /**
     * Handler calls are recorded in order, one label each, so tests can assert both the sequence
     * and the count.
     */
    private final List<String> handled = new ArrayList<>();
    /**
     * Every callback ignores its interactor, which is why read can pass null to handle.
     */
    private final MWFMessageHandler handler = new MWFMessageHandler() {
        @Override
        public void handleBroadcast(Broadcast broadcast, Interactor interactor) {
            handled.add("broadcast");
        }

        @Override
        public void handleGoodBye(GoodBye goodBye, Interactor interactor) {
            handled.add("good-bye");
        }

        @Override
        public void handleRequest(Request request, Interactor interactor) {
            handled.add("request");
        }

        @Override
        public void handleResponse(Response response, Interactor interactor) {
            handled.add("response");
        }

        @Override
        public void handleVent(Vent vent, Interactor interactor) {
            handled.add("vent");
        }
    };
    /**
     * The pool takes this handler and a Tape constructor reference; messages it hands out reach
     * the recording handler when handled.
     */
    private final MWFMessagePool pool = new MWFMessagePool(handler, Tape::new);
    private final MWFMessageDelivery delivery = new MWFMessageDelivery(pool);

    /**
     * Returns exactly the bytes that send wrote for one message.
     */
    private byte[] write(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        delivery.send(message, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** Reads one message and has it handled, as the receiving interactor does. */
    private <T extends Message> T read(byte[] bytes, Class<T> kind) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
        Message message = delivery.receive(input);
        // Zero bytes left proves that receive read exactly what send wrote; a length mismatch in
        // either direction fails here.
        assertEquals("bytes left", 0, input.available());
        message.handle(null);
        // The cast fails the test if the bytes were rebuilt as a different kind.
        return kind.cast(message);
    }

    /**
     * The tape's own saved bytes serve as its comparable form, so two tapes can be compared
     * without inspecting their records.
     */
    private static byte[] saved(Tape tape) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tape.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void broadcastsGoodByeAndVentAreTheirCodeAlone() throws IOException {
        for (Broadcast.Action action : Broadcast.Action.values()) {
            Broadcast broadcast = pool.getBlankBroadcast();
            broadcast.init(action);
            byte[] bytes = write(broadcast);
            // Four bytes, the size of one int, means the action is carried by the code itself with
            // no payload.
            assertEquals(4, bytes.length);
            assertEquals(action, read(bytes, Broadcast.class).getAction());
        }
        // The good-bye's four bytes are pinned exactly, so any change to its code on the wire is
        // caught.
        assertArrayEquals(new byte[] {(byte) 0xf7, (byte) 0xd5, (byte) 0x46, (byte) 0x4f},
                write(pool.getBlankGoodBye()));
        read(write(pool.getBlankGoodBye()), GoodBye.class);
        read(write(pool.getBlankVent()), Vent.class);
        // The two broadcast entries match one per Broadcast.Action value, so this list holds only
        // while that enum has two values.
        assertEquals(List.of("broadcast", "broadcast", "good-bye", "vent"), handled);
    }

    @Test
    public void requestsCarryAnIdThatTheirResponsesEcho() throws IOException {
        for (Request.Action action : Request.Action.values()) {
            Request request = pool.getBlankRequest();
            request.init(action);
            byte[] bytes = write(request);
            // Twelve bytes are eight more than a bare code, which is the room for the request id
            // that the next check reads back.
            assertEquals(12, bytes.length);
            Request received = read(bytes, Request.class);
            assertEquals(action, received.getAction());
            assertEquals(request.getRequestId(), received.getRequestId());
        }
        Request request = pool.getBlankRequest();
        request.init(Request.Action.REQUEST_SERVER_DETAILS);

        ResponseServerDetails details = pool.getBlankResponseServerDetails();
        // A name with a non-ASCII character checks that string encoding survives the round trip.
        details.init(request, "Band ♪", "02:11:22:33:44:55");
        ResponseServerDetails detailsRead = read(write(details), ResponseServerDetails.class);
        assertEquals(request.getRequestId(), detailsRead.requestId);
        assertEquals("Band ♪", detailsRead.getServerName());
        assertEquals("02:11:22:33:44:55", detailsRead.getServerAddress());

        ResponseTimeNow time = pool.getBlankResponseTimeNow();
        time.init(request, 123_456_789_012L);
        byte[] bytes = write(time);
        // Twenty bytes are a request's twelve plus eight for the one long time value.
        assertEquals(20, bytes.length);
        ResponseTimeNow timeRead = read(bytes, ResponseTimeNow.class);
        assertEquals(request.getRequestId(), timeRead.requestId);
        assertEquals(123_456_789_012L, timeRead.getNanoTime());

        Response begin = pool.getBlankResponseUrgentModeBegin();
        begin.init(request);
        assertEquals(request.getRequestId(), read(write(begin), ResponseUrgentModeBegin.class).requestId);
        Response end = pool.getBlankResponseUrgentModeEnd();
        end.init(request);
        assertEquals(request.getRequestId(), read(write(end), ResponseUrgentModeEnd.class).requestId);
        // The count is one handled request per action plus the four responses read after them, and
        // the last entry shows that responses reach handleResponse.
        assertEquals(Request.Action.values().length + 4, handled.size());
        assertEquals("response", handled.get(handled.size() - 1));
    }

    @Test
    public void playingDetailsCarryTheTapeOrTheStoppedMarkAlone() throws IOException {
        Tape tape = new Tape();
        tape.addTick(400_000_000L, true, false, 7);
        // The loop wraps the second tick; playback below expects it to play three times.
        tape.openLoop(false, true, 3, 8);
        tape.addTick(200_000_000L, false, true, 9);
        tape.closeLoop();
        Request request = pool.getBlankRequest();
        request.init(Request.Action.REQUEST_PLAYING_DETAILS);

        ResponsePlayingDetails playing = pool.getBlankResponsePlayingDetails();
        playing.init(request, 5_000_000_000L, 8, tape);
        ResponsePlayingDetails playingRead = read(write(playing), ResponsePlayingDetails.class);
        assertEquals(5_000_000_000L, playingRead.getStartNanoTime());
        assertEquals(8, playingRead.getStartElementId());
        // The saved forms match byte for byte, so the tape read back equals the tape that was
        // written.
        assertArrayEquals(saved(tape), saved(playingRead.getTape()));
        // The tape read back plays the same ticks: the first, then the loop's three rounds.
        Tape got = playingRead.getTape();
        got.start(-1);
        assertEquals(400_000_000L, got.getTickDuration());
        assertTrue(got.isTickAccented());
        for (int i = 0; i < 3; i++) {
            got.nextTick();
            assertEquals(200_000_000L, got.getTickDuration());
            assertTrue(got.isTickFake());
        }
        got.nextTick();
        assertTrue(got.isFinished());

        ResponsePlayingDetails stopped = pool.getBlankResponsePlayingDetails();
        // The stopped form, with -1 as start and no tape, is twenty bytes, the same size as a time
        // response.
        stopped.init(request, -1L, -1, null);
        byte[] bytes = write(stopped);
        assertEquals(20, bytes.length);
        assertEquals(-1L, read(bytes, ResponsePlayingDetails.class).getStartNanoTime());
        // A tape but no start time is stopped as well.
        stopped.init(request, -1L, 8, tape);
        assertEquals(20, write(stopped).length);
    }

    @Test
    public void anUnknownCodeReadsAsNothingAndTheNextMessageFollows() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // Both ints are unknown to receive: each call consumes one int and returns null, and the
        // vent after them still reads whole.
        output.writeInt(Protocol.ACTION_ABSENT);
        output.writeInt(12345);
        delivery.send(pool.getBlankVent(), output);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        assertNull(delivery.receive(input));
        assertNull(delivery.receive(input));
        Message vent = delivery.receive(input);
        assertTrue(vent instanceof Vent);
        assertFalse(input.available() > 0);
        // After recycling, the pool hands out the same vent instance, so received messages can be
        // returned for reuse.
        pool.recycle(vent);
        assertSame(vent, pool.getBlankVent());
    }
}
