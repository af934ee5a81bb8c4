/*
 * Maps an integer index, fixed at construction, to one supplier: invoke switches on it and returns
 * the result of a static factory in the camera, encoding, muxing or rendering library, or for one
 * index builds an AES key spec. Nothing is cached, so every invoke runs its branch again. Any
 * throwable from a branch, checked or not, leaves invoke unwrapped through rethrow.
 */
package camera.provider;

import android.util.Base64;

import com.jiangdg.ausbc.MultiCameraClient;
import com.jiangdg.ausbc.camera.bean.CameraRequest;
import com.jiangdg.ausbc.encode.AACEncodeProcessor;
import com.jiangdg.ausbc.encode.AbstractProcessor;
import com.jiangdg.ausbc.encode.audio.AudioStrategySystem;
import com.jiangdg.ausbc.encode.muxer.Mp4Muxer;
import com.jiangdg.ausbc.render.RenderManager;
import com.jiangdg.ausbc.render.effect.bean.CameraEffect;
import com.jiangdg.ausbc.render.internal.AbstractFboRender;

import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class LazyProviderFactory implements Function0 {
	public final int index;

	/**
	 * The index is final, so one instance always selects the same branch.
	 */
	public LazyProviderFactory(int i) {
		this.index = i;
	}

	@Override
	public final Object invoke() {
		try {

			// Indices 0 to 28 pick their own case; 29 and above, and any negative index, fall to
			// the default branch.
			switch (this.index) {
				case 0: {
					return CameraRequest.Builder.a();
				}
				case 1: {
					return AACEncodeProcessor.u();
				}
				case 2: {
					return AACEncodeProcessor.e();
				}
				case 3: {
					return AACEncodeProcessor.f();
				}
				case 4: {
					return AACEncodeProcessor.s();
				}
				case 5: {
					return AACEncodeProcessor.l();
				}
				case 6: {
					return AACEncodeProcessor.t();
				}
				case 7: {
					return AbstractProcessor.b();
				}
				case 8: {
					return AbstractProcessor.d();
				}
				case 9: {
					return AbstractProcessor.c();
				}
				case 10: {
					return AudioStrategySystem.a();
				}
				case 11: {
					return Mp4Muxer.f();
				}
				case 12: {
					return Mp4Muxer.h();
				}
				case 13: {
					return RenderManager.b();
				}
				case 14: {
					return RenderManager.a();
				}
				case 15: {
					return RenderManager.f();
				}
				case 16: {
					return RenderManager.i();
				}
				case 17: {
					return RenderManager.d();
				}
				case 18: {
					return CameraEffect.a();
				}
				case 19: {
					return CameraEffect.b();
				}
				case 20: {
					return AbstractFboRender.b();
				}
				case 21: {
					return AbstractFboRender.a();
				}
				case 22: {
					// AES key from the SHA-256 digest of two joined Base64-decoded parts
					String str = new String(Base64.decode("OFl5ZHFxUmNEL0xTMzlGaUFUQTdw", 0), Charsets.UTF_8) + new String(Base64.decode("Z2FNRVFBcGNQM1BERFhKWXI5c2ZHWDl2ODJU", 0), Charsets.UTF_8);
					// SHA-256 always yields 32 bytes, so the key spec holds a 256-bit AES key;
					// getInstance may throw the checked NoSuchAlgorithmException, which the catch
					// passes on.
					MessageDigest instance = MessageDigest.getInstance("SHA-256");
					byte[] bytes = str.getBytes(Charsets.UTF_8);
					Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
					return new SecretKeySpec(instance.digest(bytes), "AES");
				}
				case 23: {
					return MultiCameraClient.a();
				}
				case 24: {
					return MultiCameraClient.ICamera.f();
				}
				case 25: {
					return MultiCameraClient.ICamera.g();
				}
				case 26: {
					return MultiCameraClient.ICamera.e();
				}
				case 27: {
					return MultiCameraClient.ICamera.c();
				}
				case 28: {
					return MultiCameraClient.ICamera.b();
				}
				default: {
					return MultiCameraClient.ICamera.h();
				}
			}
		} catch (Throwable throwable) {
			// rethrow is declared as returning RuntimeException so it can follow throw, which
			// tells the compiler this path ends; it never actually returns.
			throw rethrow(throwable);
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable, checked or not, is
		// thrown as it is.
		throw (T) thrown;
	}
}
