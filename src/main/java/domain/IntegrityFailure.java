/*
 * Holds, without any logic, a source component and a target component together with a property
 * name and a reason text. The no-argument constructor leaves all four fields null for later
 * setting.
 */
package domain;

public class IntegrityFailure {

    private ModelComponent sourceMc;

    private ModelComponent targetMc;

    private String propName;

    private String reason;

    public ModelComponent getSourceMc() {
        return sourceMc;
    }

    public ModelComponent getTargetMc() {
        return targetMc;
    }

    public String getPropName() {
        return propName;
    }

    public String getReason() {
        return reason;
    }

    public void setSourceMc(ModelComponent sourceMc) {
        this.sourceMc = sourceMc;
    }

    public void setTargetMc(ModelComponent targetMc) {
        this.targetMc = targetMc;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Stores the four values exactly as given, with no checks, so any of them may be null.
     */
    public IntegrityFailure(ModelComponent sourceMc, ModelComponent targetMc, String propName, String reason) {
        this.sourceMc = sourceMc;
        this.targetMc = targetMc;
        this.propName = propName;
        this.reason = reason;
    }

    public IntegrityFailure() {
    }

}
