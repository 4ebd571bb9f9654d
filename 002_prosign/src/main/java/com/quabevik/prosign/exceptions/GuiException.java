package com.quabevik.prosign.exceptions;

public class GuiException {

    public static class NoFilesToSignException extends Exception {

        public NoFilesToSignException() {
            super();
        }

        public NoFilesToSignException(String err) {
            super(err);
        }
    }
    public static class NoValidCertificatesFound extends Exception {

        public NoValidCertificatesFound() {
            super();
        }

        public NoValidCertificatesFound(String err) {
            super(err);
        }
    }
    
        public static class CertificateSelectionException extends Exception {
        public CertificateSelectionException() {
            super();
        }

        public CertificateSelectionException(String err) {
            super(err);
        }
    }
    
}
