/*
 * Converts a JVM-style method descriptor such as "Lcom/foo/Bar;run(I[JLjava/lang/String;)V" into a
 * readable form like "class com/foo/Bar run(int, long[], java/lang/String)".
 * matchesMangledJavaSignature is a shape check callers can run first. parseMethodSignature pulls
 * out the class, method name and argument list with three regexes, then walks the argument
 * characters. It hands primitive and array codes to parseSymbol and reads class names inline.
 * Malformed input raises IllegalArgumentException, and the return type after ')' is ignored.
 */
package com.belbelio.streamline.common.utility.text;

import com.belbelio.utils.NullChecking;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaMethodNameDemangler {
    /**
     * The lazy group stops at the first ';', so the outer class is the text between the first 'L'
     * and the semicolon after it.
     */
    private static final Pattern OUTER_CLASS_NAME = Pattern.compile("L(.+?);.+?\\(");
    private static final Pattern ARGUMENT_CLASS_NAME = Pattern.compile("L(.+?);");
    /**
     * The greedy group runs from the first ';' to the last '(' in the signature.
     */
    private static final Pattern METHOD_NAME = Pattern.compile(";(.+)\\(");
    /**
     * Lazy, so only the first parenthesised list is taken, and it may be empty.
     */
    private static final Pattern ARGUMENTS = Pattern.compile("\\((.*?)\\)");

    public static boolean matchesMangledJavaSignature(final String sig) {
        // Requires a non-empty tail after ')', i.e. a return type, although parseMethodSignature
        // never reads it.
        return sig.matches("L.+?;.+?\\(.*?\\).+");
    }

    /**
     * The symbol is a run of '[' followed by one primitive code. Brackets are appended while the
     * type name is inserted at index 0, so "[[I" becomes "[][]" and then "int[][]". An empty
     * symbol yields "".
     */
    private static String parseSymbol(final String symbol) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();
        char[] chars = symbol.toCharArray();

        for(char c : chars) {
            switch (c) {
                case 'B':
                    sb.insert(0, "byte");
                    break;
                case 'C':
                    sb.insert(0, "char");
                    break;
                case 'D':
                    sb.insert(0, "double");
                    break;
                case 'F':
                    sb.insert(0, "float");
                    break;
                case 'I':
                    sb.insert(0, "int");
                    break;
                case 'J':
                    sb.insert(0, "long");
                    break;
                case 'S':
                    sb.insert(0, "short");
                    break;
                case 'Z':
                    sb.insert(0, "boolean");
                    break;
                case '[':
                    sb.append("[]");
                    break;
                default:
                    // Class types ('L') never reach here, because parseMethodSignature handles
                    // them itself.
                    throw new IllegalArgumentException(String.format("Unexpected character: '%c' in the perf Java method argument symbol: %s", c, symbol));
            }
        }
        return sb.toString();
    }

    public static String parseMethodSignature(final String sig) throws IllegalArgumentException {
        Matcher classMatcher = OUTER_CLASS_NAME.matcher(sig);
        Matcher methodMatcher = METHOD_NAME.matcher(sig);
        Matcher argMatcher = ARGUMENTS.matcher(sig);
        if (classMatcher.find() && methodMatcher.find() && argMatcher.find()) {
            StringBuilder sb = new StringBuilder("class " + classMatcher.group(1) + " " + methodMatcher.group(1) + "(");
            String args = NullChecking.neverNull(argMatcher.group(1));
            char[] chars = args.toCharArray();
            // Holds pending '[' prefixes, then the primitive code, until one argument is complete.
            String symbol = "";
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (c == '[') {
                    symbol += c;
                } else if (c == 'L') {
                    StringBuilder classBuilder = new StringBuilder();
                    try {
                        // c is still 'L' on entry, so the loop always copies at least the 'L'. It
                        // stops after copying ';' and leaves i one past it. Running off the array
                        // means the class name had no terminating ';'.
                        while (c != ';') {
                            c = chars[i];
                            classBuilder.append(c);
                            i++;
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        throw new IllegalArgumentException(String.format("Invalid method signature (classname argument should be terminated by ;): %s", sig));
                    }
                    Matcher argClassMatcher = ARGUMENT_CLASS_NAME.matcher(classBuilder.toString());
                    if (argClassMatcher.find()) {
                        sb.append(argClassMatcher.group(1));
                        // Brackets collected before the class name become "[]" suffixes, so
                        // "[[Ljava/lang/Object;" gives "java/lang/Object[][]".
                        if (symbol.contains("[")) {
                            for (char symChar : symbol.toCharArray()) {
                                if (symChar == '[') {
                                    sb.append("[]");
                                }
                            }
                            symbol = "";
                        }
                        // i already points past the ';', so step back for the loop increment
                        if (i < chars.length) {
                            sb.append(", ");
                            i--;
                        }
                        else
                            break;
                    }
                    else {
                        throw new IllegalArgumentException(String.format("Invalid method signature (unrecognised argument): %s", sig));
                    }
                } else {
                    symbol += c;
                    String parsed = parseSymbol(symbol);
                    if (parsed.isEmpty()) {
                        throw new IllegalArgumentException(String.format("Unrecognised symbol in Java method name: %s", symbol));
                    }
                    sb.append(parseSymbol(symbol));
                    // On the last character, skip the separator so the list has no trailing ", ".
                    if (i == chars.length - 1)
                        break;
                    sb.append(", ");
                    symbol = "";
                }
            }
            sb.append(")");
            return sb.toString();
        }
        throw new IllegalArgumentException(String.format("Invalid method signature: %s", sig));
    }
}
