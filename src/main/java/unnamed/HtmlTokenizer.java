/*
 * Splits HTML-like markup, read one character at a time from a ServerRequest, into tokens with a
 * numeric state machine. Each nextToken call returns a code and leaves the token's text in
 * tokenText: 1 opening tag name, 2 closing tag, 3 attribute name, 4 attribute value, 5 text after
 * a '>', 6 end of an opening tag, 10 end of input. A token is emitted when the machine leaves the
 * state that collected it, with the code that pendingToken stored when that state was entered.
 * Codes 6, 7 and 8 let a '>' or '/>' be reported on a later pass or call. Opening tag names go on
 * tagStack, and every closing tag reports the name popped from it.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Stack;

public final class HtmlTokenizer
{
    /**
     * The constructor does not set this, so it must be assigned before the first nextToken call. A
     * readChar result of '\0' ends tokenizing with code 10, and an InterruptedIOException makes
     * the loop read again.
     */
    public ServerRequest reader;
    /**
     * States: 0 before the first tag, 11 text, 21 just after '<', 22 closing tag, 23 opening tag
     * name, 24 after '/', 25 just after '>', 30 whitespace after a tag name, 40 attribute name, 50
     * after '=', 60 and 70 inside a quoted value, 80 after its closing quote.
     */
    private int state = 0;
    public int tokenType = 0;
    /**
     * Holds the code (1 to 6) that the state now being collected will produce when it is left, or
     * 7 and 8 for the extra calls a '/>' needs; 0 means nothing is pending.
     */
    private int pendingToken = 0;
    public String tokenText = "";
    /**
     * A closing tag reports the popped top, not the name written after '</', so the reported name
     * always follows the nesting of opening tags. An extra closing tag makes Stack.pop throw
     * EmptyStackException.
     */
    private Stack tagStack = new Stack();
    /**
     * Cleared on every state change, and restarted with the current character when that character
     * belongs to the new token.
     */
    public StringBuffer textBuffer = new StringBuffer();
    public StringBuffer entityBuffer = new StringBuffer();
    public char currentChar;
    /**
     * A token is emitted only when this differs from the new state and names a collecting state.
     */
    public int previousState;
    /**
     * Only this quote ends the value, so a value opened with a double quote keeps any apostrophe
     * inside it as text.
     */
    public char quoteChar;

    public HtmlTokenizer() {
        // Starting with previousState equal to state keeps the first character from counting as a
        // state change.
        previousState = state;
        quoteChar = '\'';
    }
    
    /**
     * Reads one character per loop pass until a pass sets tokenType. The character that ends a
     * token has already been consumed and drives the next state. Trace for <a x='v'>: the space
     * returns 1 "a", '=' returns 3 "x" and the closing quote returns 4 "v". The '>' then stores 6,
     * which the next pass of the same call returns without reading.
     */
    public final int nextToken() throws IOException {
        tokenType = 0;
        boolean notAppend = true;
        while (tokenType == 0) {
            if (pendingToken == 6) { // Tag found, but still 1 call behind ;-)                    
                pendingToken = 0;
                tokenType = 6;
                return 6;
            }
            // Set after a '/' inside a tag: this call reports 6 and the next one reports the
            // matching close.
            if (pendingToken == 7) { // Close tag found, but firstly return text
                pendingToken = 8;
                tokenType = 6;
                return 6;
            }
            try {
                currentChar = reader.readChar();
                // Returns without setting tokenType, so the field keeps 0.
                if (currentChar == '\0')
                    return 10;
            } catch (InterruptedIOException e) {
                // nothing was read: read again
                continue;
            }
            // The character read here, normally the '>' of '/>', is discarded without going
            // through the switch. The machine restarts at state 0.
            if (pendingToken == 8) { // return last tag
                pendingToken = 0;
                tokenText = (String)tagStack.pop();
                tokenType = 2;
                previousState = 0;
                state = 0;
                return 2;
            }
            switch (state) {
                // Case 0 falls through after setting notAppend, so before the first tag every
                // character other than '<' is dropped. Only after a '>' (state 25) does a non-'<'
                // character start a text token in state 11.
                case 0:
                    notAppend = true;
                case 11:
                case 25:
                    if (currentChar == '<') {
                        state = 21;
                    }
                    if (state == 25) {
                        state = 11;
                        notAppend = false;
                    }
                    break;
                case 21: {
                    // The '/' itself is not collected; the name written after it is collected but
                    // later replaced by the popped stack top.
                    if (currentChar == '/') { // tag linked list verhogen
                        state = 22;
                        notAppend = true;
                    } else {
                        state = 23;
                        notAppend = false;
                    }
                    break;
                }
                case 22:
                case 23:
                    if (currentChar == ' ' || currentChar == '\n' || currentChar == '\r') { // Action ->
                        state = 30;
                        notAppend = true;
                    } else if (currentChar == '/') {
                        state = 24;
                    } else if (currentChar == '>') { // endtag
                        state = 25;
                    }
                    break;
                case 24:
                    if (currentChar == '>') {
                        state = 25;
                    } else {
                        state = 0;
                    }
                    break;
                case 30:
                // Whitespace and '?' stay here without collecting, so the '?' in '?>' is skipped.
                // Any other character starts an attribute name.
                case 80: {
                    notAppend = true;
                    if (currentChar == ' ' || currentChar == '\n' || currentChar == '\r') { // waarde -> stay
                        notAppend = true;
                    } else if (currentChar == '/') {
                        state = 24;
                    } else if (currentChar == '>') { // endtag
                        state = 25;
                    } else if (currentChar == '?') {
                        notAppend = true;
                    } else {
                        state = 40;
                        notAppend = false;
                    }
                    break;
                }
                case 40: {
                    if (currentChar == '=') { // value acties
                        state = 50;
                        notAppend = true;
                    }
                    break;
                }
                // Only a quote moves on. Every other character, '>' included, is skipped here, so
                // an unquoted value such as x=1 is dropped.
                case 50: {
                    notAppend = true;
                    if (currentChar == '"') {
                        state = 60;
                        quoteChar = currentChar;
                    } else if (currentChar == '\'') {
                        quoteChar = currentChar;
                        state = 60;
                    }
                    break;
                }
                case 60: {
                    // An empty value '' goes straight to 80 without entering 70, so no code 4 is
                    // produced.
                    if (currentChar == quoteChar) {
                        state = 80;
                        notAppend = true;
                    } else {
                        state = 70;
                    }
                    break;
                }
                case 70: {
                    if (currentChar == quoteChar) {
                        state = 80;
                        notAppend = true;
                    }
                    break;
                }
                default:
                    break;
            }
            // Runs after the switch, so the state choice sees the raw '&' and only the decoded
            // character is collected; &lt; therefore adds '<' to text without opening a tag. Names
            // other than the five below leave '&' in place, and the name and ';' are consumed.
            if (currentChar == '&') { // Entity regel
                entityBuffer = entityBuffer.delete(0, entityBuffer.length());
                while ((currentChar = reader.readChar()) != ';') {
                    entityBuffer.append(currentChar);
                }
                String res = entityBuffer.toString();
                if (res.equals("amp")) {
                    currentChar = '&';
                } else if (res.equals("quot")) {
                    currentChar = '"';
                } else if (res.equals("apos")) {
                    currentChar = '\'';
                } else if (res.equals("lt")) {
                    currentChar = '<';
                } else if (res.equals("gt")) {
                    currentChar = '>';
                }
            }
            if (previousState != state) {
                // Leaving a collecting state turns the buffer, or for state 22 the popped tag
                // name, into the token whose code pendingToken holds.
                if (previousState == 23 || previousState == 40 || previousState == 70 || previousState == 11 || previousState == 22) { // exit regels**********************************************************
                    if (previousState == 24) { // close tag met waarde
                        tokenText = (String)tagStack.pop();
                    } else if (previousState == 22) { // close tag zonder waarde
                        tokenText = (String)tagStack.pop();
                    } else {
                        tokenText = textBuffer.toString();
                    }
                    // Only opening tag names are pushed.
                    if (previousState == 23) { // waarde toevoegen (nadat je hem teruggeeft
                        tagStack.push(tokenText);
                    }
                    tokenType = pendingToken;
                    pendingToken = 0;
                }
                // regels**********************************************************
                if (!notAppend) {
                    // The buffer restarts with the current character only when the switch marked
                    // it as part of the new token, such as the first letter of a tag or attribute
                    // name.
                    textBuffer = textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(currentChar);
                } else {
                    textBuffer = textBuffer.delete(0, textBuffer.length());
                }
                if (pendingToken == 0) { // alleen als pendingToken nog 0 is (anders zou iets wat bijv. >< niet kloppen)
                    switch (state) {
                        case 23:
                            pendingToken = 1;
                            break;
                        case 22:
                            pendingToken = 2;
                            break;
                        case 40:
                            pendingToken = 3;
                            break;
                        case 11:
                            pendingToken = 5;
                            break;
                        case 25:
                            // A '>' that ends a closing tag such as '</x>' produces no code 6.
                            if (previousState != 22) // And not if it is closing /> tag!
                                pendingToken = 6;
                            break;
                        case 70:
                            pendingToken = 4;
                            break;
                        // Entering 24 stores 7 and moves straight to 22. The results that follow
                        // are 6 and then 2 with the popped name, so '<br/>' gives 1 "br", 6, 2
                        // "br".
                        case 24:
                            pendingToken = 7;
                            state = 22;
                            break;
                        default:
                            break;
                    }
                }
            } else if (!notAppend) {
                textBuffer.append(currentChar);
            }
            notAppend = false;
            previousState = state;
        }
        return tokenType;
    }
}
