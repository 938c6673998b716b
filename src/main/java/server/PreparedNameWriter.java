/*
 * Turns one prepared-name tag line into SRGS grammar markup through an SRGSWriter. write first
 * lexes the whole string into typed tokens that hold only start and end offsets. A
 * recursive-descent walk over those tokens then emits a sequence for parentheses, a one-of with
 * one item per alternative for square brackets, a rule reference for '#' words, and plain text
 * otherwise. The token cursor and the source string are instance state, so one writer handles one
 * line at a time.
 */
package server;

import java.io.StringWriter;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////////////
//
//  PREPARED NAME WRITER
//
////////////////////////////////////////////////////////////////////////////////

// Parse a prepared name tag line and write it out as SRGS XML.
//
//  - Parentheses group items in sequence.
//  - Square brackets enclose alternatives, written as a one-of element.
//  - A '#' starts a rule reference.
//  - Anything else is written as text.

public class PreparedNameWriter
{
        // Instance variables

    private static final Logger log = LoggerFactory.getLogger(PreparedNameWriter.class);
    private SRGSWriter w;
    /**
     * Kept because tokens hold only offsets, and getTokenContent cuts their text from this string.
     */
    private String s;
    private Lexer l;
    private TokenSet ts;
    /**
     * Cursor into ts; every eat step advances it by one.
     */
    private int iToken;

        // Private state variables

    private static final int            // Token types
        toWhite = 0,
        toLeftParen = 1,
        toRightParen = 2,
        toLeftBracket = 3,
        toRightBracket = 4,
        toRuleRef = 5,
        toText = 6;

    public PreparedNameWriter
    (
        SRGSWriter w
    )
    {
        this.w = w;
        l = new Lexer();
    }

    public void write
    (
        String s
    )
    {
        this.s = s;
        // The lexer reuses one TokenSet, so ts is overwritten by the next call to write.
        ts = l.lex(s);
        iToken = 0;

        skipWhite();
        // Only the first top-level element is written; tokens after it are not read.
        write();
    }

    private void write()
    {
        // Whitespace does not reach this switch because every caller skips whitespace first.
        switch (getTokenType())
        {
            case toLeftParen: writeCat(); break;
            case toLeftBracket: writeDisj(); break;
            case toRuleRef: writeRuleRef(); break;
            case toText: writeText(); break;
            // For example, a ']' inside parentheses lands here; it is logged and consumed so the
            // enclosing loop keeps moving.
            default: log.info("Unexpected token in PreparedNameWriter: " + getTokenContent()); eatToken(); break;
        }
    }

    private void writeCat()
    {
        eatToken();
        skipWhite();
        // For "(John #last)", this loop writes the text "John", skips the space, writes the rule
        // reference, then stops on ')'. Each group is expected to be closed, since reading runs
        // through the token set by index.
        while (!eatToken(toRightParen))
        {
            write();
            skipWhite();
        }
    }

    private void writeDisj()
    {
        eatToken();
        // An empty "[]" writes nothing at all, not even an empty one-of.
        if (eatToken(toRightBracket)) return;
        w.startElement("one-of", false, "", false);

        skipWhite();
        while (!eatToken(toRightBracket))
        {
            // Each alternative is wrapped in its own item, so a nested group counts as one
            // alternative.
            w.startItem(false);
            write();
            w.end();
            skipWhite();
        }
        w.end();
    }

    private void writeRuleRef()
    {
        w.writeString("");
        // The content includes the leading '#', because the rule-reference token starts at that
        // character.
        w.writeRuleRef(getTokenContent());
        eatToken();
    }

    private void writeText()
    {
        w.writeString(getTokenContent());
        eatToken();
    }

    private void skipWhite()
    {
        while (eatToken(toWhite));
    }

    private int getTokenType()
    {
        return ts.elementAt(iToken).getType();
    }

    private String getTokenContent()
    {
        return ts.elementAt(iToken).getContent(s);
    }

    private boolean eatToken
    (
        int iType
    )
    {
        if (getTokenType() == iType)
        {
            ++iToken;
            return true;
        }
        else
        {
            return false;
        }
    }

    private void eatToken()
    {
        ++iToken;
    }

        // Lexer

    private static class Lexer
    {
            // Instance variables

        private String s;
        private int iPos;
        private TokenSet ts;

            // Public interface

        public Lexer()
        {
            ts = new TokenSet();
        }

        public TokenSet lex
        (
            String s
        )
        {
            this.s = s;
            iPos = 0;
            // Clearing here lets one Lexer and its TokenSet be reused for every line.
            ts.empty();

            // Each successful lexer adds one token and advances iPos
            while (iPos != s.length())
            {
                // Order matters: whitespace, then single-character brackets, then '#', and text
                // only when none of these match.
                if (!lexWhite() &&
                    !lexParenOrBracket() &&
                    !lexRuleRef())
                {
                    lexText();
                }
            }

            return ts;
        }

            // Implementation

        private boolean lexWhite()
        {
            if (isWhiteChar(s.charAt(iPos)))
            {
                int j = iPos + 1;
                while (j < s.length() && isWhiteChar(s.charAt(j))) ++j;
                // A whole run of spaces, tabs and newlines becomes one whitespace token.
                return addToken(toWhite, iPos, j);
            }
            else
            {
                return false;
            }
        }

        private boolean lexParenOrBracket()
        {
            switch (s.charAt(iPos))
            {
                case '(': return addToken(toLeftParen, iPos, iPos + 1);
                case ')': return addToken(toRightParen, iPos, iPos + 1);
                case '[': return addToken(toLeftBracket, iPos, iPos + 1);
                case ']': return addToken(toRightBracket, iPos, iPos + 1);
                default: return false;
            }
        }

        private boolean lexRuleRef()
        {
            if (s.charAt(iPos) == '#')
            {
                int j = iPos + 1;
                while (j < s.length() && isRuleChar(s.charAt(j))) ++j;
                // A '#' followed straight by whitespace or a bracket gives a one-character token,
                // "#".
                return addToken(toRuleRef, iPos, j);
            }
            else
            {
                return false;
            }
        }

        private boolean lexText()
        {
            // The character at iPos is neither whitespace nor special, because the earlier lexers
            // ruled those out, so the token holds at least one character.
            int j = iPos + 1;

            while (j < s.length() && isTextChar(s.charAt(j))) ++j;
            while (isWhiteChar(s.charAt(j - 1))) --j;

            // Spaces inside text are kept but trailing ones are trimmed back. For example, "John
            // Smith #last" gives the text "John Smith", then a whitespace token, then "#last".
            return addToken(toText, iPos, j);
        }

        private boolean isWhiteChar
        (
            char ch
        )
        {
            return ch == ' ' || ch == '\t' || ch == '\n';
        }

        private boolean isRuleChar
        (
            char ch
        )
        {
            // Rule names stop at the first whitespace, whereas plain text runs over spaces.
            return !isWhiteChar(ch) && isTextChar(ch);
        }

        private boolean isTextChar
        (
            char ch
        )
        {
            switch (ch)
            {
                case '#': case '(': case ')':
                case '[': case ']':
                    return false;

                default:
                    return true;
            }
        }

        private boolean addToken
        (
            int iToken, int iStart, int iEnd
        )
        {
            ts.add(iToken, iStart, iEnd);
            // Moving iPos to the token end ensures the lex loop always makes progress.
            iPos = iEnd;

            return true;
        }
    }

        // TokenSet

    private static class Token
    {
            // Instance variables

        public int iType;
        public int iStart;
        public int iEnd;

        public Token
        (
            int iType, int iStart, int iEnd
        )
        {
            this.iType = iType;
            this.iStart = iStart;
            this.iEnd = iEnd;
        }

            // Accessors

        public int getType()
        {
            return iType;
        }

        public String getContent
        (
            String s
        )
        {
            return s.substring(iStart, iEnd);
        }
    }

    private static class TokenSet
    {
		// Instance variables

        private Vector vTokens;

            // Public interface

        public TokenSet()
        {
            vTokens = new Vector();
        }

        public void add
        (
            int iType, int iStart, int iEnd
        )
        {
            vTokens.addElement(new Token(iType, iStart, iEnd));
        }

        public Token elementAt
        (
            int i
        )
        {
            // An index past the last token fails here, which is where unclosed groups end up.
            Debug.assertx(0 <= i && i < size());
            return (Token) vTokens.elementAt(i);
        }

        public int size()
        {
            return vTokens.size();
        }

        public void empty()
        {
            vTokens.removeAllElements();
        }
    }

    public static String test
    (
        String s
    )
    {
        // Helper that writes one line into an in-memory buffer and returns the markup produced.
        StringWriter sw = new StringWriter();
        SRGSWriter w = new SRGSWriter(sw);
        PreparedNameWriter pw = new PreparedNameWriter(w);

        pw.write(s);

        return sw.toString();
	}
}
