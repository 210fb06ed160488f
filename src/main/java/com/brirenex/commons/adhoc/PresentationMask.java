/*
 * Holds three strings, an id, a mask pattern and an example of that mask, as a mutable value
 * object whose setters return the same instance so calls can be chained. Equality and hash code
 * are computed from all three fields, and any of them may be null.
 */
package com.brirenex.commons.adhoc;

public class PresentationMask
{
    private String maskId;
    private String mask;
    private String maskExample;

    /**
     * Assignment goes through the setters, so a subclass overriding a setter also sees constructor
     * values.
     */
    public PresentationMask(String maskId, String mask, String maskExample)
    {
        setMaskId(maskId);
        setMask(mask);
        setMaskExample(maskExample);
    }

    public String getMaskId()
    {
        return maskId;
    }

    public PresentationMask setMaskId(String maskId)
    {
        this.maskId = maskId;
        return this;
    }

    public String getMask()
    {
        return mask;
    }

    public PresentationMask setMask(String mask)
    {
        this.mask = mask;
        return this;
    }

    public String getMaskExample()
    {
        return maskExample;
    }

    public PresentationMask setMaskExample(String maskExample)
    {
        this.maskExample = maskExample;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PresentationMask maskInfo = (PresentationMask) o;

        // Each field comparison treats two nulls as equal and a null against a non-null as
        // unequal.
        if (mask != null ? !mask.equals(maskInfo.mask) : maskInfo.mask != null)
            return false;
        if (maskExample != null ? !maskExample.equals(maskInfo.maskExample) : maskInfo.maskExample != null)
            return false;
        if (maskId != null ? !maskId.equals(maskInfo.maskId) : maskInfo.maskId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Fields are folded in the order mask, maskId, maskExample; with all three null the result
        // is 0.
        int result = mask != null ? mask.hashCode() : 0;
        result = 31 * result + (maskId != null ? maskId.hashCode() : 0);
        result = 31 * result + (maskExample != null ? maskExample.hashCode() : 0);
        return result;
    }
}
