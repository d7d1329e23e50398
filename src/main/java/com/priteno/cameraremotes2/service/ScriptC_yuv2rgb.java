/*
 * Java binding for a RenderScript script loaded from the raw resource "yuv2rgb". It exposes two
 * allocation globals, the current and the previous frame, whose setters push the value with setVar
 * and cache it for the getters. forEach_yuv2rgbFrames requires U8_4 elements on both input and
 * output with equal dimensions before launching kernel slot 1.
 */
package com.priteno.cameraremotes2.service;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_yuv2rgb extends ScriptC
{
    private static final String __rs_resource_name = "yuv2rgb";
    private static final int mExportForEachIdx_yuv2rgbFrames = 1;
    private static final int mExportVarIdx_gCurrentFrame = 0;
    private Allocation mExportVar_gCurrentFrame;
    private static final int mExportVarIdx_gPrevFrame = 1;
    private Allocation mExportVar_gPrevFrame;

    private FieldPacker allocationFieldPacker;

    private Element allocationElement;
    private Element u8x4Element;

    /**
     * Looks the script up by resource name in the app package; a missing resource yields id 0 from
     * getIdentifier.
     */
    public ScriptC_yuv2rgb(RenderScript rs) {
        this(rs,
               rs.getApplicationContext().getResources(),
               rs.getApplicationContext().getResources().getIdentifier(
                   __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_yuv2rgb(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }

    /**
     * Synchronized so the value sent to the script and the cached copy returned by
     * get_gCurrentFrame stay paired.
     */
    public synchronized void set_gCurrentFrame(Allocation v) {
        setVar(mExportVarIdx_gCurrentFrame, v);
        mExportVar_gCurrentFrame = v;
    }

    public Allocation get_gCurrentFrame() {
        return mExportVar_gCurrentFrame;
    }

    public FieldID getFieldID_gCurrentFrame() {
        return createFieldID(mExportVarIdx_gCurrentFrame, null);
    }

    /**
     * Same pairing for the previous-frame allocation.
     */
    public synchronized void set_gPrevFrame(Allocation v) {
        setVar(mExportVarIdx_gPrevFrame, v);
        mExportVar_gPrevFrame = v;
    }

    public Allocation get_gPrevFrame() {
        return mExportVar_gPrevFrame;
    }

    public FieldID getFieldID_gPrevFrame() {
        return createFieldID(mExportVarIdx_gPrevFrame, null);
    }

    /**
     * Kernel id for binding this kernel into a script group.
     */
    public KernelID getKernelID_yuv2rgbFrames() {
        return createKernelID(mExportForEachIdx_yuv2rgbFrames, 59, null, null);
    }

    public void forEach_yuv2rgbFrames(Allocation ain, Allocation aout) {
        forEach_yuv2rgbFrames(ain, aout, null);
    }

    /**
     * Both sides must be U8_4, so a U8 buffer passed as input fails the first check. Dimensions
     * must match exactly, for example 1280x720 to 1280x720, or RSRuntimeException is thrown before
     * the launch.
     */
    public void forEach_yuv2rgbFrames(Allocation ain, Allocation aout, LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(mExportForEachIdx_yuv2rgbFrames, ain, aout, null, sc);
    }

}
