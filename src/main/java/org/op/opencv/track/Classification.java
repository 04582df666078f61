/*
 * Holds each feature's classifier verdicts as independent boolean flags, all false until a
 * classifier sets them. A TrackedFeature owns one instance, and each classifier writes its own
 * flags through the setters: CV status and error come from ClassifierCvStatus, foreground from
 * ClassifierForeground, global inlier from the length or transform classifier, local inlier from
 * ClassifierLocalInlier, and list edge from ClassifierListEdge.
 */
package org.op.opencv.track;

class Classification
    {
    private boolean isCvStatusOk = false;
    private boolean isCvErrorOk = false;
    private boolean isLocalInlier = false;
    private boolean isGlobalInlier = false;
	/**
	 * A second global-inlier flag, written by ClassifierGlobalInlierLength2 so that it leaves
	 * isGlobalInlier untouched.
	 */
	boolean isGlobalInlier2()
		{
		return isGlobalInlier2;
		}

	void setGlobalInlier2(boolean isGlobalInlier2)
		{
		this.isGlobalInlier2 = isGlobalInlier2;
		}

	private boolean isGlobalInlier2 = false;
    private boolean isForeground = false;
    private boolean isListEdge = false;

    boolean isCvErrorOk()
        {
        return isCvErrorOk;
        }

    boolean isCvStatusOk()
        {
        return isCvStatusOk;
        }

    boolean isForeground()
        {
        return isForeground;
        }

    boolean isGlobalInlier()
        {
        return isGlobalInlier;
        }

    boolean isListEdge()
        {
        return isListEdge;
        }

    boolean isLocalInlier()
        {
        return isLocalInlier;
        }

    void setCvErrorOk(boolean b)
        {
        isCvErrorOk = b;
        }

    void setCvStatusOk(boolean b)
        {
        isCvStatusOk = b;
        }

    void setForeground(boolean b)
        {
        isForeground = b;
        }

    void setGlobalInlier(boolean b)
        {
        isGlobalInlier = b;
        }

    void setListEdge(boolean b)
        {
        isListEdge = b;
        }

    void setLocalInlier(boolean b)
        {
        isLocalInlier = b;
        }

    }
