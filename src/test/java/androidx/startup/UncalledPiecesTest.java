/*
 * Robolectric tests for several public calls and the rules they must keep. StartupInitializer must
 * create dependencies first, create each component once and reject cycles. ByteUnit must clamp
 * conversions that overflow. The forwarders must apply the defaults their mask argument names. A
 * built ViewModel factory must create from copied extras. The TLS socket must get its cipher suite
 * order, and the JSON parser and the throwable suppressor must each keep one rule.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLSocket;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.arrays.ByteUnit;
import app.net.TlsSocketFactory;
import app.resources.MutableCreationExtras;
import app.resources.ViewModelFactoryBuilder;
import app.throwable.modern.ModernThrowableSuppressor;
import i2.StringFunctions;
import j2.BuilderFunctions;
import j2.JobFunctions;

/** The public calls that nothing in the app reaches yet, where a rule of theirs can break. */
@RunWith(RobolectricTestRunner.class)
public class UncalledPiecesTest {

    /**
     * Static, so it outlives a single test; the startup test clears it first and then reads the
     * order in which create ran.
     */
    static final List<String> created = new ArrayList<>();

    /**
     * A lists B as its dependency, so B must be created before A.
     */
    public static class A implements Initializer<String> {
        public String create(Context c) { created.add("A"); return "a"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Arrays.asList(B.class); }
    }

    public static class B implements Initializer<String> {
        public String create(Context c) { created.add("B"); return "b"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    /**
     * X and Y list each other, so initializing either one forms a cycle.
     */
    public static class X implements Initializer<String> {
        public String create(Context c) { return "x"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Arrays.asList(Y.class); }
    }

    public static class Y implements Initializer<String> {
        public String create(Context c) { return "y"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return Arrays.asList(X.class); }
    }

    /**
     * Keeps the string it was built with, so the test can see what the factory read from the
     * extras.
     */
    public static class Model extends ViewModel {
        final String value;
        Model(String value) { this.value = value; }
    }

    @Test
    public void startupRunsDependenciesFirstOnceAndRejectsCycles() {
        created.clear();
        StartupInitializer startup = new StartupInitializer(RuntimeEnvironment.getApplication());
        assertEquals("a", startup.initializeComponent(A.class));
        // The second call gets the same "a" back, and the check below shows create did not run
        // again.
        assertEquals("a", startup.initializeComponent(A.class));
        assertEquals(Arrays.asList("B", "A"), created);
        // X needs Y and Y needs X, so initialization must fail with a StartupException whose
        // message names the cycle.
        StartupException e = assertThrows(StartupException.class, () -> startup.initializeComponent(X.class));
        assertTrue(String.valueOf(e.getMessage()), e.getMessage().contains("Cycle detected"));

        // Called with no metadata; the test only needs it to return without throwing.
        startup.discoverAndInitialize();
        Bundle metadata = new Bundle();
        // Metadata keys are class names. Only B carries the value "androidx.startup" and is an
        // Initializer, so only B should become eager. Y has another value, and String is not an
        // Initializer, yet it must not make the call throw.
        metadata.putString(B.class.getName(), "androidx.startup");
        metadata.putString(Y.class.getName(), "other");
        metadata.putString(String.class.getName(), "androidx.startup");
        startup.discoverAndInitialize(metadata);
        assertTrue(startup.isEagerlyInitialized(B.class));
        assertFalse(startup.isEagerlyInitialized(Y.class));
    }

    @Test
    public void byteUnitClampsOverflowingConversions() {
        // 8796093022207 is 2^43 - 1, and a gigabyte is 1048576 kilobytes (2^20). The product is
        // 2^63 - 2^20, which still fits in a long.
        assertEquals(8796093022207L * 1048576, ByteUnit.GIGABYTE.toKilobytes(8796093022207L));
        // 2^43 times 2^20 is 2^63, one past the largest long, so the result is clamped to
        // Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, ByteUnit.GIGABYTE.toKilobytes(8796093022208L));
        // -2^53 megabytes times 1024 is exactly -2^63, the lowest long, so the result lands on
        // Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, ByteUnit.MEGABYTE.toKilobytes(-9007199254740992L));
        // -1536 bytes is -1.5 KB, and the expected -1 shows the division truncates toward zero
        // rather than flooring to -2.
        assertEquals(-1, ByteUnit.BYTE.toKilobytes(-1536));
    }

    @Test
    public void forwardersFillInTheDefaultsTheMaskNames() throws Exception {
        // Each call passes a mask and a trailing null. The expected results are those of the
        // defaults: all three parts of "a,b,c", the first match of "ab" at 0, and the whole string
        // when the delimiter is missing.
        assertEquals(Arrays.asList("a", "b", "c"), StringFunctions.split("a,b,c", new char[]{','}, true, 2, 6, null));
        assertEquals(0, StringFunctions.indexOf("abab", "ab", 1, false, 2, null));
        assertEquals("a.b", StringFunctions.substringAfter("a.b", "#", "none", 2, null));

        boolean[] ran = {false};
        // runBlocking returns only after its launched child has run, so the flag is already set
        // when it is checked below.
        BuilderFunctions.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, k) -> BuilderFunctions.launch(scope, null, null,
                (s, k2) -> { ran[0] = true; return Unit.INSTANCE; }, 3, null));
        assertTrue(ran[0]);
        Job job = JobKt.Job(null);
        // Cancels with no cause given; ensureActive on the cancelled job must then throw
        // CancellationException.
        JobFunctions.cancel(job, null, 1, null);
        assertThrows(CancellationException.class, () -> JobFunctions.ensureActive(job));
    }

    @Test
    public void viewModelFactoryCreatesFromCopiedExtras() {
        CreationExtras.Key<String> key = new CreationExtras.Key<String>() { };
        MutableCreationExtras first = new MutableCreationExtras();
        first.set(key, "v");
        ViewModelFactoryBuilder builder = new ViewModelFactoryBuilder();
        builder.addInitializer(JvmClassMappingKt.getKotlinClass(Model.class), extras -> new Model(extras.get(key)));
        ViewModelProvider.Factory factory = builder.build();
        // The extras passed here are a copy of first, and the model still gets "v", so the copy
        // carries the key's value.
        assertEquals("v", factory.create(Model.class, new MutableCreationExtras(first)).value);
        // No initializer was added for the plain ViewModel class, so creating one must fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.create(ViewModel.class, first));
    }

    @Test
    public void tlsSocketsPreferTheAppsSupportedSuites() throws Exception {
        SSLSocket socket = (SSLSocket) TlsSocketFactory.createUnsafe().createSocket();
        List<String> enabled = Arrays.asList(socket.getEnabledCipherSuites());
        // The first enabled suite must be this AES-256-GCM one. Every enabled suite must also be
        // in the socket's supported list, and TLSv1.3 must not be enabled.
        assertEquals("TLS_RSA_WITH_AES_256_GCM_SHA384", enabled.get(0));
        assertTrue(Arrays.asList(socket.getSupportedCipherSuites()).containsAll(enabled));
        assertFalse(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1.3"));
    }

    @Test
    public void jsonAndSuppressorRules() {
        // "{}" is complete JSON, but the trailing "x" must make the whole parse fail.
        assertThrows(json.JsonSyntaxException.class, () -> json.JsonParser.parse("{} x"));
        Throwable cause = new Throwable();
        ModernThrowableSuppressor suppressor = new ModernThrowableSuppressor();
        // The second throwable must end up as the only suppressed entry on cause.
        suppressor.addSuppressed(cause, new Throwable());
        assertEquals(1, cause.getSuppressed().length);
    }
}
