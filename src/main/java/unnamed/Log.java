package unnamed;

public final class Log {

    /**
     * Prints where the failure happened, then the exception.
     */
    public static void error(Exception e, String where) {
        System.out.println(new StringBuffer("error ").append(where).append(": ").append(e).toString());
        e.printStackTrace();
    }
}
