/*
 * One Function1 class serves as thirteen different single-argument functions, chosen by the kind
 * fixed at construction. On each invoke the argument is cast to the type its kind expects and
 * handed to a static function of the matching module: file conversion, class component building,
 * type converters, media asset bitmap options, query string handling and sort descriptors. The
 * static function's result is returned unchanged. Kind and argument type must match, because a
 * mismatch throws ClassCastException at the cast.
 */
package expo.modules.filesystem.unifiedfile;

import conversion.ConversionType;

import android.graphics.BitmapFactory;

import expo.modules.kotlin.classcomponent.ClassComponentBuilder;
import expo.modules.kotlin.exception.CodedException;
import expo.modules.kotlin.jni.JavaScriptTypedArray;
import expo.modules.kotlin.types.EitherTypeConverterKt;
import expo.modules.kotlin.types.TypeConverterCollection;
import expo.modules.kotlin.types.TypedArrayTypeConverter;
import expo.modules.medialibrary.next.objects.asset.delegates.AssetLegacyDelegate;
import expo.modules.medialibrary.next.objects.asset.delegates.AssetModernDelegate;
import expo.modules.medialibrary.next.objects.query.Query;
import expo.modules.medialibrary.next.objects.query.builder.QueryLegacyExecutor;
import expo.modules.medialibrary.next.objects.query.builder.QueryModernExecutor;
import expo.modules.medialibrary.next.records.SortDescriptor;

import java.io.File;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class a_2 implements Function1 {
    public final int m;

    public a_2(int kind) {
        this.m = kind;
    }

    @Override
    public final Object invoke(Object object) {
        // Kinds 0 to 11 have explicit cases. For example, kind 6 casts to BitmapFactory.Options
        // and calls AssetLegacyDelegate.a, while kind 9 calls AssetModernDelegate.a with the same
        // argument type.
        switch (this.m) {
            case 0:
                return JavaFile.a((File) object);
            case 1:
                return ClassComponentBuilder.c((Object[]) object);
            case 2:
                return EitherTypeConverterKt.a((ConversionType) object);
            case 3:
                return TypeConverterCollection.a((Pair) object);
            case 4:
                return TypeConverterCollection.b((CodedException) object);
            case 5:
                return TypedArrayTypeConverter.a((JavaScriptTypedArray) object);
            case 6:
                return AssetLegacyDelegate.a((BitmapFactory.Options) object);
            case 7:
                return AssetLegacyDelegate.b((BitmapFactory.Options) object);
            case 8:
                return AssetModernDelegate.b((BitmapFactory.Options) object);
            case 9:
                return AssetModernDelegate.a((BitmapFactory.Options) object);
            case 10:
                return Query.a((String) object);
            case 11:
                return QueryLegacyExecutor.a((SortDescriptor) object);
            // Kind 12, and any other unmatched value including negatives, falls through to
            // QueryModernExecutor.a with a SortDescriptor.
            default:
                return QueryModernExecutor.a((SortDescriptor) object);
        }
    }
}
