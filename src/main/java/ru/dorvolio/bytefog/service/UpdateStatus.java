/*
 * Maps the integer status codes carried with update results to named constants. fromInteger
 * inverts getValue for 0 to 4; any other number, including -1, yields Unknown.
 */
package ru.dorvolio.bytefog.service;

public enum UpdateStatus
{
    HasCriticalUpdates(0),
    HasUpdates(1),
    Uptodate(2),
    ServiceUnavailable(3),
    Pending(4),
    Unknown(-1);

    private int value;

    private UpdateStatus(int val)
    {
        value = val;
    }

    public int getValue()
    {
        return value;
    };

    static public UpdateStatus fromInteger(int val)
    {
        switch (val)
        {
            case 0: {
                return HasCriticalUpdates;
            }

            case 1: {
                return HasUpdates;
            }

            case 2: {
                return Uptodate;
            }

            case 3: {
                return ServiceUnavailable;
            }

            case 4: {
                return Pending;
            }

            // For example, 5 becomes Unknown, whose getValue is -1, so the original number is not
            // preserved.
            default: {
                return Unknown;
            }
        }
    }
};
