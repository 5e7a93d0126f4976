package unnamed;

public final class FlagProviders {
    private FlagProviders() {
    }

    /**
     * A provider that always gives the given flags.
     */
    public static FlagProvider create(Flags flags) {
        return () -> flags;
    }

    /**
     * Asks the wrapped provider once, on the first getFlags(), and keeps that result.
     */
    public static FlagProvider lazy(FlagProvider provider) {
        return new FlagProvider() {
            private volatile Object flags;

            @Override
            public Object getFlags() {
                // Double-checked locking: the volatile field lets other threads see the stored
                // result without taking the lock.
                Object result = flags;
                if (result == null) {
                    synchronized (this) {
                        result = flags;
                        // A null result is not kept, so the wrapped provider is asked again on the
                        // next call.
                        if (result == null) {
                            result = provider.getFlags();
                            flags = result;
                        }
                    }
                }
                return result;
            }
        };
    }
}
