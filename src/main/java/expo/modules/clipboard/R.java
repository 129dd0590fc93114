package expo.modules.clipboard;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int clipboard_provider_paths = 2132017152;

        private xml() {
        }
    }
}
