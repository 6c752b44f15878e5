/*
 * Prints any object's string form as a line on standard output.
 */
package de.nordaza.lindwurm.stellvertreter.app;

public class Out {

    public static void println(Object str)
    {
        System.out.println(str);
    }
}
