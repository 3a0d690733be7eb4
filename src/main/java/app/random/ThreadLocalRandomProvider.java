/*
 * Supplies the calling thread's ThreadLocalRandom as the Random for platform.JavaRandomSource,
 * giving each thread its own generator.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import checks.Checks;

public final class ThreadLocalRandomProvider extends platform.JavaRandomSource {
    @Override
    public Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Checks.checkNotNullValue(current, "current(...)");
        return current;
    }
}
