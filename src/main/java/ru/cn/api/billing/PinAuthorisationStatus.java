package ru.cn.api.billing;

/**
 * Reply of the operator's private office to the parental-pincode authorisation check. Wire format
 * chosen: {"status":<int>} with 0 = accepted, 1 = rejected, 2 = not requested; the client fails
 * on any other code, so the office sends only these.
 */
public class PinAuthorisationStatus {
    public Status status;

    public enum Status {
        ACCEPTED(0),
        REJECTED(1),
        NOT_REQUESTED(2);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
