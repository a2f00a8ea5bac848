/*
 * Exception handler registered under ExceptionHandler.KEY that, on API levels 26 and 27, looks up
 * Thread's static getUncaughtExceptionPreHandler by reflection and passes the exception to the
 * handler it returns. The lookup result, null included, is cached in _preHandler so later calls
 * skip reflection.
 */
package crashreport;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import context.ContextElement;
import context.ExecutionContext;

import runtime.ExceptionHandler;

public final class LegacyCrashHandler extends ContextElement implements ExceptionHandler {
    // Holds this until the lookup has run, then the found method or null.
    private volatile Object _preHandler = this;

    public LegacyCrashHandler() {
        super(ExceptionHandler.KEY);
    }

    private final Method findPreHandler() {
        Object obj = _preHandler;
        // Any value other than this means the lookup already ran; a cached null comes back as
        // null.
        if (obj != this) {
            return (Method) obj;
        }
        Method method = null;
        try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Kept only if public and static, since it is invoked with a null receiver and no
            // arguments.
            if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
                method = declaredMethod;
            }
        } catch (Throwable unused) {
        }
        // Caching null as well stops a failed lookup from being retried.
        _preHandler = method;
        return method;
    }

    // Forwards the exception to the platform pre-handler on API levels 26 and 27.
    @Override
    public void handleException(ExecutionContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
        if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28) {
            Method findPreHandler = findPreHandler();
            // Exceptions from invoke propagate to the caller, as the throws clause declares.
            Object invoke = findPreHandler != null ? findPreHandler.invoke(null, new Object[0]) : null;
            // Anything that is not an UncaughtExceptionHandler, null included, leads to nothing
            // being forwarded.
            if (!(invoke instanceof Thread.UncaughtExceptionHandler)) {
                uncaughtExceptionHandler = null;
            } else {
                uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) invoke;
            }
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
