/*
 * Checks that a hand-written binder proxy and stub route calls correctly. The stub is passed to
 * the proxy as the binder itself, so transactions stay in-process and no service has to be bound.
 * Notes logs every transaction it receives, and the tests compare that log with what the proxy
 * sent, including the flag that marks one-way calls. A second test shows an exception written into
 * the reply reaching the caller.
 */
package app.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A library piece: runs under a plain Application, not the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AidlTest {
    static final String DESCRIPTOR = "app.aidl.INotes";

    /** The service side: records each call as code:text:flags; code 3 answers with a remote exception. */
    static final class Notes extends AidlStub {
        final List<String> calls = new ArrayList<>();

        Notes() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
            // Each entry joins the code, the string the proxy wrote and the flags, so one string
            // shows routing, payload and call mode together.
            calls.add(code + ":" + data.readString() + ":" + flags);
            if (code == 3) {
                reply.writeException(new IllegalStateException("refused"));
            } else if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }

    static final class NotesProxy extends AidlProxy {
        NotesProxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }

        void call(int code, String text) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(text);
            transactAndCheck(code, data);
        }

        void send(int code, String text) {
            Parcel data = newParcel();
            data.writeString(text);
            transactOneway(code, data);
        }
    }

    @Test
    public void callAndOnewayCallReachTheStubUnderTheirCodes() throws Exception {
        Notes notes = new Notes();
        // Notes itself serves as the IBinder, so the proxy's transactions reach dispatchTransact
        // directly.
        NotesProxy proxy = new NotesProxy(notes);
        proxy.call(1, "put");
        proxy.send(2, "ping");
        // Flags are 0 for the two-way call and 1 for the one-way send; 1 is IBinder.FLAG_ONEWAY.
        assertEquals(Arrays.asList("1:put:0", "2:ping:1"), notes.calls);
    }

    @Test
    public void remoteExceptionIsRethrownToTheCaller() {
        NotesProxy proxy = new NotesProxy(new Notes());
        // Parcel carries the exception's class and message, so the caller sees the same
        // IllegalStateException type and text.
        assertEquals("refused", assertThrows(IllegalStateException.class, () -> proxy.call(3, "x")).getMessage());
    }
}
