/*
 * Java binding for a RenderScript script loaded from the raw resource "yuv". Four script globals
 * (an input allocation, width, height and frame size) each have a setter that pushes the value
 * with setVar and caches it, so the getter returns the cached copy. forEach_yuvToRgb checks that
 * the input holds U8 and the output U8_4 elements with equal dimensions, then launches kernel slot
 * 1 over them.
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

public class ScriptC_yuv extends ScriptC
{
    private static final String __rs_resource_name = "yuv";
    private static final int mExportForEachIdx_yuvToRgb = 1;
    private static final int mExportVarIdx_gIn = 0;
    private Allocation mExportVar_gIn;
    private static final int mExportVarIdx_width = 1;
    private int mExportVar_width;
    private static final int mExportVarIdx_height = 2;
    private int mExportVar_height;
    private static final int mExportVarIdx_frameSize = 3;
    private int mExportVar_frameSize;

    private FieldPacker allocationFieldPacker;
    private FieldPacker i32FieldPacker;

    private Element allocationElement;
    private Element i32Element;
    private Element u8Element;
    private Element u8x4Element;

    /**
     * Resolves the resource id by name, type "raw", in the app's own package; getIdentifier
     * returns 0 when no such resource exists.
     */
    public ScriptC_yuv(RenderScript rs) {
        this(rs,
               rs.getApplicationContext().getResources(),
               rs.getApplicationContext().getResources().getIdentifier(
                   __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    /**
     * The Element objects are built once and reused by forEach_yuvToRgb for its type checks.
     */
    public ScriptC_yuv(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        allocationElement = Element.ALLOCATION(rs);
        i32Element = Element.I32(rs);
        u8Element = Element.U8(rs);
        u8x4Element = Element.U8_4(rs);
    }

    /**
     * Synchronized so the script value and the cached field change together; the getters read only
     * the cache.
     */
    public synchronized void set_gIn(Allocation v) {
        setVar(mExportVarIdx_gIn, v);
        mExportVar_gIn = v;
    }

    public Allocation get_gIn() {
        return mExportVar_gIn;
    }

    /**
     * Field and kernel ids let the script's globals and kernel be bound inside a script group.
     */
    public FieldID getFieldID_gIn() {
        return createFieldID(mExportVarIdx_gIn, null);
    }

    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    public int get_width() {
        return mExportVar_width;
    }

    public FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }

    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    public FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    public synchronized void set_frameSize(int v) {
        setVar(mExportVarIdx_frameSize, v);
        mExportVar_frameSize = v;
    }

    public int get_frameSize() {
        return mExportVar_frameSize;
    }

    public FieldID getFieldID_frameSize() {
        return createFieldID(mExportVarIdx_frameSize, null);
    }

    public KernelID getKernelID_yuvToRgb() {
        return createKernelID(mExportForEachIdx_yuvToRgb, 31, null, null);
    }

    public void forEach_yuvToRgb(Allocation ain, Allocation aout) {
        forEach_yuvToRgb(ain, aout, null);
    }

    /**
     * Element types are checked before dimensions, and any mismatch throws before the kernel runs.
     * For example, a 640x480 U8 input with a 640x480 U8_4 output passes, but a 320x240 output
     * fails the X and Y checks.
     */
    public void forEach_yuvToRgb(Allocation ain, Allocation aout, LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(u8Element)) {
            throw new RSRuntimeException("Type mismatch with U8!");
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

        // Null launch options cover the whole allocation.
        forEach(mExportForEachIdx_yuvToRgb, ain, aout, null, sc);
    }

}
