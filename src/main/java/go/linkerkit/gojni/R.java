package go.linkerkit.gojni;

public final class R {
    private R() {} // uninstantiable
}
