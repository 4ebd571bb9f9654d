package com.quabevik.prosign.exceptions;

public class SignExceptions {

    public static class NoException
            extends Exception {

        public NoException() {
            super();
        }

        public NoException(String err) {
            super(err);
        }
    }

    public static class NotEnoughPermissionsException
            extends Exception {

        public NotEnoughPermissionsException() {
            super();
        }

        public NotEnoughPermissionsException(String err) {
            super(err);
        }
    }

    public static class FileException
            extends Exception {

        public FileException() {
            super();
        }

        public FileException(String err) {
            super(err);
        }
    }

    public static class CryptographicException
            extends Exception {

        public CryptographicException() {
            super();
        }

        public CryptographicException(String err) {
            super(err);
        }
    }

    public static class DocumentAlreadySigned extends Exception {

        public DocumentAlreadySigned() {
            super();
        }

        public DocumentAlreadySigned(String err) {
            super(err);
        }
    }
}
