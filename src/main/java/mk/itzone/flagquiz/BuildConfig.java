package mk.itzone.flagquiz;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
