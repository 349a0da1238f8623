/*
 * Defers reading and decoding an image until the renderer first asks for its size, data, scaling
 * or a clone. load then builds a real ITextFSImage once, and every overridden method forwards to
 * it. Because load is synchronized, concurrent first calls read the stream only once.
 */
package com.brineren.confluence.extra.flyingpdf;

import com.lowagie.text.Image;

import java.io.InputStream;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xhtmlrenderer.pdf.ITextFSImage;

/**
 * An image of the PDF export that is read only when the layout first needs it, scaled to the
 * output resolution like Flying Saucer's own images.
 */
public class LightITextFSImage extends ITextFSImage
{
    private static final Logger LOG = Logger.getLogger(LightITextFSImage.class);

    private final Supplier<InputStream> streamSupplier;
    private final float dotsPerPixel;
    private final String baseUrl;
    private final String uri;
    private ITextFSImage delegate;

    public LightITextFSImage(Supplier<InputStream> streamSupplier, float dotsPerPixel, String baseUrl, String uri)
    {
        // The parent gets no image, so the overrides below must go through load.
        super(null);
        this.streamSupplier = streamSupplier;
        this.dotsPerPixel = dotsPerPixel;
        this.baseUrl = baseUrl;
        this.uri = uri;
    }

    private synchronized ITextFSImage load()
    {
        // Cached after the first success; a failure leaves delegate null, so a later call reads
        // again.
        if (delegate == null)
        {
            try (InputStream in = streamSupplier.get())
            {
                Image image = Image.getInstance(IOUtils.toByteArray(in));
                // Turns pixel size into output dots; a 100×50 image at 20 dots per pixel becomes
                // 2000×1000.
                image.scaleAbsolute(image.getPlainWidth() * dotsPerPixel, image.getPlainHeight() * dotsPerPixel);
                delegate = new ITextFSImage(image);
            }
            catch (Exception e)
            {
                // Unchecked, since the overridden getters declare no checked exceptions; uri and
                // base name the failing image.
                throw new IllegalStateException("Could not read image " + uri + " (base " + baseUrl + ")", e);
            }
        }
        return delegate;
    }

    @Override
    public int getWidth()
    {
        return load().getWidth();
    }

    @Override
    public int getHeight()
    {
        return load().getHeight();
    }

    @Override
    public void scale(int width, int height)
    {
        load().scale(width, height);
    }

    @Override
    public Image getImage()
    {
        return load().getImage();
    }

    @Override
    public Object clone()
    {
        // Clones the loaded delegate, so the copy is an already-loaded plain ITextFSImage.
        return load().clone();
    }
}
