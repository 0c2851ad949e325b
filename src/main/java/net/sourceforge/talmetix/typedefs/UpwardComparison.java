/*
 * Checks whether operandOne falls below a floor taken from operandTwo less a leeway, and builds
 * progress and failure text for that check.
 */
package net.sourceforge.talmetix.typedefs;

import org.apache.tools.ant.BuildException;

public class UpwardComparison extends SizeComparison
{
    @Override
    public boolean eval() throws BuildException
    {
        // True only when operandOne is strictly below the floor; a value equal to it gives false.
        if (operandOne < limit())
            return true;
        return false; 
    }
    
    protected double limit()
    {
        // Widening the int leeway to double makes leeway / 100 a floating division. For operandTwo
        // 200 and leeway 10, the relative floor is 180 and the absolute floor is 190.
        final double leeway = this.leeway;
        if (absolute)
            return operandTwo - leeway;
        else
            return operandTwo * (1 - (leeway / 100));
    }
    
    @Override
    public String toString()
    {
        String out = "Checking that " + operandOne + " >= " + operandTwo;
        String sLeeway;
        // A negative leeway prints with its sign flipped, so -5 shows as " + 5".
        if (leeway >= 0)
            sLeeway = " - " + leeway;
        else
            sLeeway = " + " + -leeway;
        if (absolute)
            return out + sLeeway;
        else
            return out + sLeeway + " %";
    }
    
    @Override
    public String failedMessage()
    {
        String sLeeway;
        if (leeway >= 0)
            sLeeway = " - " + leeway;
        else
            sLeeway = " + " + -leeway;
        if (!absolute)
            sLeeway += " %";
        return "Expected value to be greater than " + operandTwo + sLeeway + " (" + limit() + ") but was " + operandOne;
    }

}
