/*
 * Turns free text into a sequence of prompts appended to this CatPrompt. The text is normalised
 * first: "&" becomes " and " and each non-ASCII character becomes "?". A tokenizer then walks the
 * string by index, so that each call to nextPrompt consumes at least one character and returns a
 * space, a run of digits, punctuation, a named symbol, a word or a single literal character.
 */
package com.syvario.voice.server.prompt;

import server.Debug;

public class TextPrompt extends CatPrompt
{
    public TextPrompt(String sText)
    {
        addTokenPrompts(sText);
    }

    private void addTokenPrompts(String sText)
    {
        sText = sText.replaceAll("&", " and ");
        sText = sText.replaceAll("[^\\x00-\\x7F]", "?");  // replace non-ascii with question mark, prior to tokenizing
        PromptTokenizer pt = new PromptTokenizer(sText);
        // Each branch of nextPrompt advances the index by at least one character, so this loop
        // always ends.
        while (pt.hasMorePrompts()) {
            Prompt p = pt.nextPrompt();
            if (p != null) {
                add(p);
            }
        }
    }

    // Breaks text into word, digit, punctuation and symbol prompts.
    private static class PromptTokenizer
    {
        /**
         * A word ends at any of these characters; ':', ';' and '_' are not listed, so "abc:def" is
         * read as one word.
         */
        private final static String sBreak        = "+/@.%-0123456789 \n\r\t,<>";
        /**
         * Parallel to the first six characters of sBreak: index 0 '+' gives "P.plus" and index 4
         * '%' gives "P.percent".
         */
        private final static String[] sTokenPrompts = {
            "P.plus", "P.forward_slash", "P.at", "P.point", "P.percent", "P.minus" };
        private String s;
        /**
         * Position of the next unread character in s.
         */
        private int i;

        public PromptTokenizer(String s)
        {
            this.s = s;
        }

        public boolean hasMorePrompts()
        {
            return i < s.length();
        }

        /**
         * Precondition: hasMorePrompts is true, otherwise charAt throws
         * StringIndexOutOfBoundsException.
         */
        public Prompt nextPrompt()
        {
            char ch = s.charAt(i);
            switch (ch) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                return getWhitespacePrompt();

            // Angle brackets and underscores are spoken as a plain space.
            case '<':
            case '>':
                return getWhitespacePrompt();

            case '_':
                return getWhitespacePrompt();

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return getDigitsPrompt();

            case ',':
            case ':':
            case ';':
                return getCommaOrColonPrompt(ch);

            case '-':
                return getDashPrompt();

            case '.':
                return getDotPrompt();

            case '+':
            case '/':
            case '@':
            case '%':
                return getBreakCharPrompt();

            default:
                // After the non-ASCII replacement only ASCII letters reach this check; other
                // characters, such as "!" or "?", are spoken one at a time as literals.
                if (Character.isLetter(ch)) {
                    return getTextPrompt();
                }
                return getLiteralPrompt();
            }
        }

        private Prompt getWhitespacePrompt()
        {
            i++;
            return new TTSPrompt(" ");
        }

        private Prompt getDigitsPrompt()
        {
            int j = i + 1;
            // Collects the whole run, so "2024x" yields the digits "2024" and then the word "x".
            while (j < s.length() && Character.isDigit(s.charAt(j))) {
                j++;
            }
            String sDigits = s.substring(i, j);
            i = j;
            return new DigitsPrompt(sDigits);
        }

        private Prompt getCommaOrColonPrompt(char ch)
        {
            i++;
            return new TTSPrompt("" + ch);
        }

        private Prompt getDashPrompt()
        {
            // A minus sign only when a digit follows and no digit precedes; otherwise a dash
            i++;
            // For "-5", i becomes 1 and charAt(1) is a digit, so minus is chosen; for "3-5", the
            // '3' before the dash gives a dash.
            if ((i >= 2 && Character.isDigit(s.charAt(i - 2))) || i == s.length() || !Character.isDigit(s.charAt(i))) {
                return new AtomPrompt("P.dash");
            }
            return new AtomPrompt("P.minus");
        }

        private boolean isBreakChar(char ch)
        {
            return sBreak.indexOf(ch) != -1;
        }

        private Prompt getBreakCharPrompt()
        {
            // Called only for '+', '/', '@', '%' and '.', so j is 0 to 4 and within sTokenPrompts.
            int j = sBreak.indexOf(s.charAt(i++));
            Debug.assertx(j != -1);
            return new AtomPrompt(sTokenPrompts[j]);
        }

        private Prompt getDotPrompt()
        {
            // If ".digit", say "point"
            if (i < s.length() - 1 && Character.isDigit(s.charAt(i + 1))) {
                return getBreakCharPrompt();
            }
            // A full stop not followed by a digit, as in "end." or at the end of the text, is
            // spoken as punctuation.
            return getCommaOrColonPrompt('.');
        }

        private Prompt getTextPrompt()
        {
            int j = i;
            // Starts on a letter, which is never a break character, so the word is at least one
            // character long.
            while (j < s.length() && !isBreakChar(s.charAt(j))) {
                j++;
            }
            String sToken = s.substring(i, j);
            i = j;
            // "hello" becomes the atom "P._hello", with the raw word passed as well.
            return new AtomPrompt("P._" + sToken, sToken);
        }

        private Prompt getLiteralPrompt()
        {
            String sLiteral = s.substring(i, i + 1);
            i++;
            return new TTSPrompt(sLiteral);
        }
    }

}
