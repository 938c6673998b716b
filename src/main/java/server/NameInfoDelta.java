/*
 * Describes one change to a NameInfoCache that can be sent over a protocol stream and replayed
 * with apply. On the wire each delta is an int type tag followed by its payload: a serialized
 * NameInfo for add and update, or a UTF name for remove. The static read consumes the tag and
 * hands the rest of the stream to the matching subclass reader. Each subclass write calls the base
 * write first, so the tag comes before the payload, which is the order read expects.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * NameInfoDeltas represent a change to a NameInfo, say because a user's name has changed, or a
 * new site has been added, etc.
 */
public abstract class NameInfoDelta {
    /**
     * Type tags written first on the wire; read dispatches on exactly these values.
     */
    public static final int dtAdd = 0, dtUpdate = 1, dtRemove = 2;

    private int iType;

    public NameInfoDelta(int iType) {
        this.iType = iType;
    }

    public int getType() {
        return iType;
    }

    static public NameInfoDelta read(ProtocolDataInputStream s) throws IOException {
        int iType = s.readInt();
        switch (iType) {
            case dtAdd:
                return Add.read(s);
            case dtUpdate:
                return Update.read(s);
            case dtRemove:
                return Remove.read(s);
        }

        // Any other tag calls Debug.fail and yields null, with only the tag consumed from the
        // stream.
        Debug.fail();

        return null;
    }

    public void write(ProtocolDataOutputStream s) throws IOException {
        s.writeInt(iType);
    }

    public abstract void apply(NameInfoCache nic);

    public static class Add extends NameInfoDelta {
        private NameInfo ni;

        public Add(NameInfo ni) {
            super(dtAdd);
            this.ni = ni;
        }

        public NameInfo getNameInfo() {
            return ni;
        }

        static public NameInfoDelta read(ProtocolDataInputStream s) throws IOException {
            NameInfo ni = NameInfo.read(s);
            return new Add(ni);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            ni.write(s);
        }

        @Override
        public void apply(NameInfoCache nic) {
            nic.add(ni);
        }

        @Override
        public String toString() {
            return "AddNID " + ni.toString();
        }
    }

    public static class Update extends NameInfoDelta {
        private NameInfo ni;

        public Update(NameInfo ni) {
            super(dtUpdate);
            this.ni = ni;
        }

        public NameInfo getNameInfo() {
            return ni;
        }

        static public NameInfoDelta read(ProtocolDataInputStream s) throws IOException {
            NameInfo ni = NameInfo.read(s);
            return new Update(ni);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            ni.write(s);
        }

        @Override
        public void apply(NameInfoCache nic) {
            // Goes through NameInfoCache.update, which drops the stored entry by name before
            // adding this one.
            nic.update(ni);
        }

        @Override
        public String toString() {
            return "UpdateNID " + ni.toString();
        }
    }

    public static class Remove extends NameInfoDelta {
        private String sName;

        public Remove(String sName) {
            super(dtRemove);
            this.sName = sName;
        }

        public String getName() {
            return sName;
        }

        static public NameInfoDelta read(ProtocolDataInputStream s) throws IOException {
            // A removal carries only the name; the cache finds the full entry by that name.
            String sName = s.readUTF();
            return new Remove(sName);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sName);
        }

        @Override
        public void apply(NameInfoCache nic) {
            // A name that is not in the cache leaves the cache unchanged.
            nic.remove(sName);
        }

        @Override
        public String toString() {
            return "RemoveNID Name=" + sName;
        }
    }
}
