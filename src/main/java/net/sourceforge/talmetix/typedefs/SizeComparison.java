package net.sourceforge.talmetix.typedefs;

import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Super class for typedefs which implement Condition for performance comparisons.
 */
public abstract class SizeComparison implements Condition
{
    /**
     * Zero leeway makes the limit equal operandTwo. Read as a percentage unless absolute is set.
     */
    protected int leeway = 0;
    protected double operandOne;
    protected double operandTwo;
    protected boolean absolute = false;
    
    /**
     * Both operands stay 0 until set.
     */
    public void setOperandOne(double operand)
    {
        this.operandOne = operand;
    }
    public void setOperandTwo(double operand)
    {
        this.operandTwo = operand;
    }
    public void setLeeway(int leeway)
    {
        this.leeway = leeway;
    }
    public void setAbsolute(boolean absolute)
    {
        this.absolute = absolute;
    }

    /**
     * @return the reason why the test failed
     */
    public abstract String failedMessage();
}
