/*
 * Models a phone number made only of an area code, with the two trailing constructor parts left
 * empty. It never counts as internal, and it is toll-free only when its digits match the local
 * area code.
 */
package server;

// An area code said on its own, kept until the subscriber number is known
// and joined to it as an AreaSubscriber.

class AreaCode extends PhoneNumber
{
    public AreaCode(Site sit, String sAreaCode)
    {
        super(4, sit, sAreaCode, "", "");
    }

    public boolean isInternal() { return false; }

    // As for an AreaSubscriber with no toll-free rule: toll-free iff it is the local area code.
    public boolean isTollFree() { return sDigits.equals(getDigits(ti.sAreaCode)); }
}
