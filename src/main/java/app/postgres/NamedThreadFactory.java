/*
 * Creates unstarted threads for an executor, naming each one from the kind fixed at construction
 * and changing no other thread settings.
 */
package app.postgres;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
   // 0 names backup threads; any other value names worker threads.
   public final int kind;

   public NamedThreadFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Thread newThread(Runnable r) {
      switch (this.kind) {
          case 0:
              return new Thread(r, "pgd-backup");
      }
      return new Thread(r, "pgd-worker");
   }
}
