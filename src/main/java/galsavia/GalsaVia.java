package galsavia;

/**
 * No GalsaVia instance is created; main only constructs MainApplication.
 */
public class GalsaVia extends MainApplication{

    public static void main(String[] args) {
        new MainApplication();
    }
}
