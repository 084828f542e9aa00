/*
 * Wraps an AtomicBoolean as a no-argument function reference whose invoke returns the flag's
 * current value. BackupJob builds one over the service's cancelled flag, so backup and restore can
 * poll it while they run.
 */
package app.postgres;

import functions.Action;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AtomicBooleanSupplier extends FunctionReferenceImpl implements Action {
   public final int kind;

   public AtomicBooleanSupplier(int arity, Object receiver, Class owner, String name, String signature, int kind) {
      super(arity, receiver, owner, name, signature, 0);
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      // Both kinds read the receiver's flag, so the supplier answers with the current boxed
      // Boolean.
      switch (this.kind) {
         case 0:
            return ((AtomicBoolean)this.receiver).get();
         default:
            return ((AtomicBoolean)this.receiver).get();
      }
   }
}
