package net.sourceforge.talmetix.typedefs;

import org.apache.tools.ant.BuildException;

/**
 * Typedef allowing comparison of two numbers with leeway.
 * By default this leeway is defined relatively - ie the available leeway is measured as
 * a percentage of the second operand.
 */
public class DownwardComparison extends SizeComparison
{
    @Override
    public boolean eval() throws BuildException
    {
        if (operandOne > limit())
            return true;
        return false; 
    }
    
    /**
     * Relative example: operandTwo 200 with leeway 5 gives 210; absolute gives 205. A negative
     * leeway lowers the limit.
     */
    protected double limit()
    {
        // Copied into a double so leeway / 100 keeps its fraction; with the int, 5 / 100 would be
        // 0.
        final double leeway = this.leeway;
        if (absolute)
            return operandTwo + leeway;
        else
            return operandTwo * (1 + (leeway / 100));
    }
    
    @Override
    public String toString()
    {
        String out = "Checking that " + operandOne + " <= " + operandTwo;
        String sLeeway;
        // A negative leeway is shown as a subtraction of its magnitude.
        if (leeway >= 0)
            sLeeway = " + " + leeway;
        else
            sLeeway = " - " + -leeway;
        if (absolute)
            return out + sLeeway + " (" + limit() + ")";
        else
            return out + sLeeway + " %" + " (" + limit() + ")";
    }
    
    @Override
    public String failedMessage()
    {
        String sLeeway;
        if (leeway >= 0)
            sLeeway = " + " + leeway;
        else
            sLeeway = " - " + -leeway;
        if (!absolute)
            sLeeway += " %";
        return "Expected value to be less than " + operandTwo + sLeeway + " (" + limit() + ") but was " + operandOne;
    }
}
