/**
 * Requires the JDK Flight Recorder module and exports the API and exception packages.
 */
module com.github.tallanex.sctp {
    requires jdk.jfr;
    exports com.github.tallanex.sctp;
    exports com.github.tallanex.sctp.exception;
}
