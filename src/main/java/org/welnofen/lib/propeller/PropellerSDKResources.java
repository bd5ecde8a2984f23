package org.welnofen.lib.propeller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The resources class is responsible for managing the visual view components in the 
 * PropellerSDK, notably the WebView and the loading image/indicator.
 * <p>
 * This is a non-public class intended for internal SDK use only.
 * 
 */
class PropellerSDKResources {	
	
	/**
	 * Loading screen image parameters
	 */
	private final static int LOADING_SCREEN_WATERMARK_PADDING = 10;																	// loading screen watermark padding (at bottom right corner)
	private final static float LOADING_SCREEN_LOADING_TEXT_SIZE = 20.0f;															// loading screen loading text size
	private final static int LOADING_SCREEN_LOADING_TEXT_COLOR = Color.argb(160, 255, 255, 255);									// loading screen loading text color
	private final static int LOADING_SCREEN_FLAME_Y_OFFSET = 34;																	// loading screen loading flame image y offset 
	private final static int LOADING_SCREEN_FLAME_X_OFFSET = 90;																	// loading screen loading flame image x offset 
	private final static int LOADING_SCREEN_TEXT_X_OFFSET = 0;																		// loading screen text x offset 
	private final static int LOADING_SCREEN_TEXT_Y_OFFSET = 2;																		// loading screen text y offset
	private final static float LOADING_SCREEN_IMAGE_CANVAS_RATIO = 0.9f;															// the maximum proportion of the canvas (width and height) that the loading image may fill
	private final static String LOADING_IMAGE_ANIMATION = "iVBORw0KGgoAAAANSUhEUgAAADwAAABBCAYAAACNQMdtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDE0IDc5LjE1Njc5NywgMjAxNC8wOC8yMC0wOTo1MzowMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTQgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6ODRFMDJEODM1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6ODRFMDJEODQ1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo4NEUwMkQ4MTVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo4NEUwMkQ4MjVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PpjyuK4AAAlSSURBVHja3JtLjBxXFYarq6rn4elp24lnxmTsGCdAHPMKCkiAeAgSQEkUQCCQEAhYJUoE7FjBhg2bILLKCiEhNmTDQ7DgsUABK5AHCgZLTuw8sBMnJhl7PDPunu7p6qrKvfJ35KOrutXdM9UjZ650NN3T1VX3v+ec//z3VHUtz/Ngm0bN2F5jTd63jF0ItnnUthGwgG4YWzA2b2za2GvGzhtb2YmA3XHY2LsAftbYq8be2MmA7YiNHQF4F9CneL0jAcu40dgtxiaNXTb27Di8fS0BDsjt95HrdryIVTbC4Noarxs7Ycx6YYMwP7KTAdvxf2MvQWRrxm6qEvS1CFhC+aKxKUC/HduxgO04bSwivNeN3Wrs+p0MeJWctl7uk9PvMVZXImZHAZZ8jgHXJa/foer3oZ0GeA2gIaDbxhaNzRhL0OZ3XCuA30Y4bmV00NgTvE/J6xt5f9zYDcY+N4qsq2IsEl423PZDME8a+0UF524hSCRvO2w8XsDLx4x9nXw/Pk7ANjo+Zex21NEe/mel4Tljv6pIDyfO+5SQ3ov0PGPsJF62RPe/qgFbQF8w9lGUkGXQZbZ4PSbyYy5exdigNOlh3+9TWvssdfrjeHq9KsD2hN8wdjPC4GWHUK4z9g92O1WNHl6tKeD2/S51zBILPGvsw8b+ulXAlnweNHYnq3caoEJ6bSZjJ/LbismvX+DhPpFWJ+RXiIQezjjBImyKpS1hPGzsHvaqSzCl9mwPFfQEx4xb72cAbqg876nj37/ZsmQp/yHKwHNcSIDW8HaiysaTYyhvdc88Q6W6+mpudi99kPQaCbD17E+M7YYJY+d7XcIoAvC5qveuiiQjJ6zldaTe5wr8LkJ7JMA/AOw5B2wEUK2A7OevsLpVjwlf80LNP+Z1rmr1vlEAf4c96NkCsAnAQnXRDNYex5gqIK1ApZWE/QTzkFK212FyL+DbjH1elRz3AmvObqVGGI2jzRohaHoDjmuwMKlDarODAFtvPkBNS5wtWAzYDifLVW3sBePpMu5h0n0PU4vn59Wc5LMJvl8K+Iu0VC4UeDcFcOwsRO4wddVNvXyAKJHjiqKgWQbYhsRdyLVagedb5IbOqZCF6BWFTwW5u98TOTK/ZfbIh9ADRbXaC/hjxg5ASDXn5H28W1dsKN7t4+HZzXYhPOMg10s9ZNvhs1s5LhtGSWrAd+LFoi+ts9J1pw7KSlrAc+yBqxhNNgPrnkWsE4kztH3WPMflPsD25Idh2lrBlzqeE+iCb8PnaAVga4DIPN6VcQkJuauExRMf4HcjMpKCsiAiw7fREEZsMYG5LermD1FmOh6v1SDVwzQcVkqkZ6fMw0nBBURC9gGfAlAXfSlPGXb3FhTVBxEMrRI+EBV1VM0n8ITz5SLA0yT+qsd7PXXxDPChE97S6ViBbEYFfQP72N0FpBmoBZV2z83MK/EsTMjnq0WENE+B3ii4SFpw0gRwNWdhpjmf3T5+gNePl0hOEQaLpEFCaSkC0GWBD7NzW1YLH5QAbhcBnoH1uh7AmZpEyMQEdKo6EBPUzjY5dpTJnWRjkXA90b0NCCdTDQRX0PT4vMm55ljQzoDmxSQtp3Wnrvdiz/YrcPKyVpBHsdpAyPEzXCTHC5No80N4ep1IkoXUulwYXyRjTG2/njCe5pztAWBzwC05Zcye4+UYsJGHDVO1sQ4cddVm5UMlQBr8v81FNvBsk8/WsRZ/NenIzmsCoDN8J+aYFRYoGqIT26GNK0PEydlYedEHOPewt+RcqEBn5GVXLVSu0mUKEPN8vwhwXVWERG3q15zq4PPuLD23FafU/V5WI1FdQZ+oKCMG+W5dNdd2E8ITBc23vgMwKsjbQDUWNmDbfIiWVMz5/63+92XmsaSLc3+TOjhU4bahwm83nuwN8IaoqdTxtvBDm3MPAzajhp9S3rXc8Uljj+kJL3mIYJgF0DuSC3hCRMoCLJyMICmFUzpIx8tOK6ds8RoAlUaiXfT7gitPEzyrAdtJPs8Bm2njhgCTlu0ylgC6oZg+dCxSLd8suHrzbI3vR0MsfE462TkcUzu3b8EnjxVtnyzgOxyCytVk8pILi5aOVHlpw8JTlJMUZo6cTmOmOCRVfBCNmFa2Jft32lK2jH2TvfRpmvKFgNsFe92oQEYWAa4r8RKr88rdgFhJz0R1TTKnXzYKUMnrBTz7H2PvNPYlzm+v+083pWRiJ7ljMK8SPlfCIhsQWjW8ueFJiUw12tZY3IRF2gxZ5qp8/Zl++GeNfUTtsiyep4KSCR0j5jPHw/EAD4u0nC7pUARqE3IdC9tU2rxfsutxgaZqU3OGyLnf2CcgOimNfyj0jHoSz4J9hC90VQQsQ2zxEDWwNeSxkarjHSKjX8LoEm3C4lPqf4tKwUXkrr2h93QwoOdjQ/lvxr5CTkfqmGgAcYmXZwCQDMhHIaiI6iD1WKRo7lwvVJsOzfL6BkCNbebjPrCuh6V2PcLJ1qD6M3htAQ+GQ+jYSyMSUOCQVu7RAz4ZnAP2v8YeHUTpelhgPwNcSJjNQmrSey7LZ7mRNb0J9ZYr6anLVF9Z5gn1A8OA9QkLG9Z/Yf/Zheqtivo1qxgMQWCzeDsNxjek6TDHnB8d5ku+8PxpcOVG2kFC1D688gz5cWAAkBSwTed2SFVD8nsO8vqNsT+OolJ87c0foWUnVZP+53QSFkpAS+N+GtBpxV6dgYlfIv2eGXW34xv2xxffh71teH+N/z9MqC8M4elmcPWpua16tEFKWSb/nbFfBlceTRyNGYd4It6KhB8a+0xw5WbbKVb4u2zHzpcwsii1VRi+PuL8YtVVkd9CPFXUb64SsITpQ6ikB/GwFSrfw/vnSuq01MwVQE+oGqrLjjw6Eat7ReuE7gto5a3f1hjxNw9fBdwTatPwbXrKS0wwLKmxLSJij5KWqVJ3q5xjheu8EVT8ZMFmfuQxSU7qmvhpY/dCVK97NhvS1XyR/lKXlEh53QrG84zIlgGX3T2wz3Ldjka+WKCUanj2OUCfD7Z5jONnPLfRTLgluPocZs/Zme0jV21q/CkY86/Rxg1Yhm2N2ruJR4Kr94xaSg/HsP1FCOnpYDzPeW0bYBlWrb0X4IuoI3n8aQPPN3l9gtJznA3IWxKwC34/pWwWoHshu0le27+vUIr+xcal+1YFXDQaANePHUWq8XepSnn6pgADAAYw98JcdZFWAAAAAElFTkSuQmCC";
	private final static String LOADING_IMAGE_WATER_MARK = "iVBORw0KGgoAAAANSUhEUgAAALQAAABaCAYAAAARg3zAAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDE0IDc5LjE1Njc5NywgMjAxNC8wOC8yMC0wOTo1MzowMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTQgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NTlCODdGQ0E1Q0NBMTFFNDg0MkZFMTBEODJFQjk0MkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6ODRFMDJEODA1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo1OUI4N0ZDODVDQ0ExMUU0ODQyRkUxMEQ4MkVCOTQyQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo1OUI4N0ZDOTVDQ0ExMUU0ODQyRkUxMEQ4MkVCOTQyQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PiBsShAAAAzWSURBVHja7F1rbBxXFT67Wb/Wju08bdKmcV2aRJQEERdEwqOoFRQkoDykNrSlINIfUMQPhBCVqACJCEXwAyEhioRa2iBKKaEBFQSogNqmdZKGJH0kdoKbOs3DaWw3sb1+rF+73NP5rnwzmVnvzJ2JvevzSUeWd2fv3Md3zzn33Fcin8+TQFAuSEoVCITQAoEQWiAQQgsEQmiBEFogEEILBEJogUAILRAIoQVCaIFACC0QCKEFgjiQwt/1Sq5RMhrju9JKzijpkGqPDE1KNioZi/k9tUpeU3Ii4O9WK3mXkhGf72vAic6oCX2bkq1KTsdYKVy4J4XQkWKDkh1KepTEuQ64RckvQhB6i5LvKTnp8/3VSnbFQeiLIPO5mBvggnAwUoyi3XpjJjS7pkMhfjes5FQBXuXBPfGhBQIhtEAILRCUElJFPjelpJGcSEVYvENJg1T5FcU0IgmNlumsUrK4nAidxkh1wOJdy5UcE45dUdSgzWwjS11KusuJ0M1KHlayRzhSUmAlsl/Jr8SHvhQ5JZXCj5IDt9siGRRejrwMIEsWCSG0QCCEFgiE0AKBEFogEEIvTHCEY2IhFbjYOHSFkkHhR8khS84s4ZoQyiuBDnGW4l0nPyeE5iV+71NSF+A3GjzLeAAVI7iy6FOyVsl2Ch6+4w6wlJz1zAfLjdD9Sj6k5NYQlcJrOO4XQs8JmMQ8uTIZ0h0dx+/L0uXgBd4ZCraQnCt0upRMVhkSOm9B6EmKd+PAnA8KwxROrggQzFtCCwRl4XIIShPs/1aRs2s7qKVkZbcE7mbZEZp9qWXkLPIO6kPz4vC0cGtOwGTkIwR6Qlhjfv4t8j+CoKQJXa/kCDk7jCsCEpp/+4Zwa06wQsnT5BxBIC6HgZVKHlSyVzhSUtBhOxkUujAFP0xQWlhw69iTAXu7QFA2hBYIhNACgRBaIBBCCzzAyz8n53H+OMo2FnWCgvIFr5bjJb/NEfCE18NnIs4fL0tuVfIZS+XKE358GM4+IXR5g9dDr1PyY8t0+BznR5X8LuL8cSdpUdJmmQ4f1r9LCL0wkIjAtUxSPGFb7XKcsUyHlyj3i8uxMMicg+thA97KNSWDQoFACC0Q2PkwDA7vVBRwQSqE/PNWIel2i3NnUAWFO/QxOQuvIs9fyiA2LwT3O2G0ihbYKZYlRGjdbnESOmz7L5qFV1Hm720uJ/L5t+uBzxHmdcuTBXoAh4AywqF5BV4B2YQBW9wa+iIFv7GqHtyKe3KnAtzs04QWCGRQKBAIoQUCIbRAIIQWCKEFAiG0QCCEFgiE0AKBEFoghBYIhNACgRBaIBBCCwRCaIEQWiAoNegdKx9U8m5ybrpyQ2+D5wX+Lyk5H+H7P0zOPXp6RwTvUOabT08p2UPhbs/ictxEzunzKeT/SfI+iZ6fW49y82L0f5D34eyblbyHnHMkOK/DSnaTs32+GHycnMsvh4t4li/KbFfycoAy83V7q33KmEQ+uVyvkN2J/LeQczBMMeXg6yz2KTkUIH2/ekpA+PNOJf+bjdBMrDtBJC/o7TcDSl5U8kuy2xq/Rcld5BwykqRLr+/V+xe3gohPBUybC343yMcdhO9J7FXyT9dzTOD78H0GFclnROz0SPPzSm5Wcg7E4bR2BSTcR/H72dCCjhyE0J8k5x7JNwu03xSU0nNKHgnZbh8D6XqKeLYVHelQRPWUhHBb8Tkef1byrB+hLyg56UrI3EPGGeOtLTVKPoXMfjekBv0CiDSAjOXxriQIqN/FPfxbIFqQKxVehXZvQbk4rXUehL4O5enE/2P4zI3lkFfQ8RLQ5EHQBw3Z57J6fuQbDph+L9Lv90lfWxI+FuweJTco+T4FP1dOl6O3iHJU+lj8sPWURzmYs9cg/7vd3PDKTB4JLUYF8N8mmNoRqPsNSr4cgsw3KvkGiHwe72mGmWVyLQN5GLx/7XVo6s8GfM+LyHsClbqGLt95vJ4u3S3NJLoamttEG7T4OM3ceX7EwjrlQNrFPtJIdptKvdJfaeT9uJL3K7nX0l3MgT9+5WgAZ6IoRx0UXDPaiy1Rt5I7oCAv09AmauF//hxmKgnN9UV8Pw7XhN2GxynYxsk7UamjqGCu6L/DZxxGpm+Fz3oG7+eLij6N54p1c17Cs0l0wtUg60njmevJORFIH3GVRc/f7NLmLYaGa4QJ7bVoqGWwIk+Q9/Fa1WR3jfRSpP9HQ2ldCxePYGW6Uc7H0NZhsASd4/c+31cX6WIVqidWHH8w0muDhzCA9u0Gp17Q7pYXoZlovEv3qPFZJ569F/7TGAjCA6VniszgDajYPjQkk/mvSn7teu4gzMkmZHIQRGMf8d9FvosL2gXNPIBOus4g9Ap00iEP67TWIHQCxB8yTLbtRe41yNPxmAb6Xul3wvLchfabgAZttSB0NfzZYzGWY9BVjpfRFl+BwhuB9fwAfGpPl0ObEjfZn0diiwy/tyFABluRyRz+MrF/4/PsTrwjZeRpY4B36cFIA9KZgJnV2AQ3KusaTA6C6NpUcmWtMizKBVdHD4O476qZ9nFZ2mHxzParnscRuGnyvkJwFxRWPXjKnHxvIZdDX3juPpyPCZA2wj55V3SiGBM1jfRr0dv8DgA8CV99DUiWpeC3cB2DJUnCnVkFoo6jc+mL2StRccMoG1ueq+C/b4KbkYFWP1QgElQsBpCXz3mQuwHEs9HeSZ96bUN7a4WVNQZfYTAEK+tVjnq4PQdjIvt/ldyOdhmBb838GEkVGBQmjAETN/I2kEGPNIcLxQN9fLtJYwQ8W2VehLnXGjroAOMoXJbF0LDN8IePw/3IgMgDKIsO26URy34dfzXx00ZExAaD0PzbPL5jl+yHloSeRF5XGlGTGzF46kddNiIf3Rbv0Z18m0/o8aEYCd1jdCJtbdJ+hB7Bl9uNkabuAf1IiLV1h5ITATJRYXSQJM1+mk7eQ/MEbVgeVHwChE2jUyWhIYfw/16MA3agw2ZBeF3ODOpg1DK6YYblJtCh3WWsIvuriPthgXYY9daIjqvblsv/U7KbS9DXXXiVI0zILqg7kjN4kiTX2Xbuh/nLd9LM+cJZ+I9J9Er+3aMBMzFqxLYnPcJjhToAUbjzifeTM+mgw3cbYW0qkV4avf0EGryGZmYNbwIRRqHlTwXswLP50V6HiEd1KGbCCEnmEJXRl6cymR+m4BNWQcsR51mI5ll7mqNTfoQ2B4fmiLYRBGAN8DNo6KCaI2WE/grd+1GLyMaI4etnQxS8C6GjanTINlRAn+FH6sgHa99bQHDutLdBk+ZR9qcomkO/ORx1GArBTYYKS79Wt1slypxAR51G23H+v0POJJEtloADDxkuqlmOgRgJfZ0xflsEnmT8CK1n7E7RpVfrDqIing1pTi4YJmIYmbrWx4/bjNjxG0YIJ0x4aRBadQtiu5Wo+HFo4bMGoQ+QEwPXlbQUhNfuUUdEjVGN8p+NqbGXYfzwJyiNr4FcOSiKvgi15CjZXycRJpy3GWOsPAbSh7X75EXoOmi1B9Cjo7oA/Sh6URWIwpnhqe2fuCqFZyG/ZPjrCRCqPeR7uRN+xDX6T0LD/Itmpn+78M4q9H5tEdIgX2dEDZKgeE8KrTHCi0cR0roZioMJ/SMlX6doTgSNsxwpjygat8U3wVE9MKxG1GPWsN1kxJnuMbRgF/y6ZlRwB83MFG4wohwETX3MYkDGHWErtPOEK5JjTgr0ISynFyGRoQEOkf09Jaal4jLdTd4xaa6DPdA6YQdMZhz6EVgoPQPMY6N74CrYRmuaoXz8olrtaHPbeiKMY9bBFe1B2zTBwu4rROi8MaiI+qKYnQghXQWt12+YEN0jBw3iLYc/9luLdw5AO20wzG0tPnP7kscRFcm7BjztEdZBBiG1O3y+b0EdHI7ofVzHfyFn6QKHIk8jhLeP7CaJRkDa232+b4X1O2BRT8uNespB6Z1H+6wAybebyiZp+Ix6giHOKwRYK9+P3rcWg61paI43Db+ICXc9yPRABIOYF1B4XbYmaGd3iOwIKrIWz9Yhr7b+c8qoWz1b2ucj50KE7sz0vdrvcdT9CppZc/5tCj5TaL6n2rBsfuUYtqynvJHeW8j3UnCDPYgfkGt5qteVFHFfIcAm4j6Ykk0wsSl0Lj1DyaT6GzkLU85F8M4OpFmHikj5kPQ0BsPr0bmaEd0YioDQxdZrmOsfKlzt5yY0a7AnMGbRVpDN91eVPBjArYy7HH7p63FcDm30NDlT4ANeCeh47aAxaMtENBD0wxhioa/CT6qhmR0rWWiT/RRuvbWfZdhJM/Fnfp/fAvrdiL5on35vBO9/RslrRWre+hDjhf/AXRpBp/WKHD2P8UAWVrEBnTbIIPU5dPhiNG8DBdukUKiezPsWT0MZefLz/wIMAIGAJIW6gY1gAAAAAElFTkSuQmCC";


	/**
	 * Views used by the resources class
	 */
	private PropellerSDKWebView mWebView;
	private ViewGroup mContentLayout;
	private ViewGroup mLoadingScreenLayout;
	private ImageView mLoadingScreenImageView;
	private ImageView mLoadingScreenLoadingImageView;
	private ImageView mLoadingScreenWaterMarkImageView;
	private TextView mLoadingScreenLoadingTextView;
	
	/**
	 * Dimensions of the loading image
	 */
	private float mLoadingImageHeight;
	private float mLoadingImageWidth;
	
	/**
	 * Creates the content view used by the SDK, inclusive of the WebView and the loading screen layout.
	 * 
	 * @param currentContext		the current context
	 * @param currentOrientation	the current orientation
	 * @return						the root view containing the content layout
	 */
	public View createContentView(Context currentContext, PropellerSDKOrientation currentOrientation) {
		mWebView = createWebView(currentContext);
		mLoadingScreenLayout = createLoadingScreenLayout(currentContext, currentOrientation);
		
		RelativeLayout.LayoutParams canvasLayoutParams;
		canvasLayoutParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		);
		// The content layout is centred in the root so that when updateResourceViews shrinks it,
		// the black root background shows evenly on all sides.
		canvasLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		mContentLayout = new RelativeLayout(currentContext);
		mContentLayout.setLayoutParams(canvasLayoutParams);
		// The loading screen is added after the WebView, so it draws on top of it. Hiding the
		// loading screen with GONE reveals the WebView underneath.
		mContentLayout.addView(mWebView);
		mContentLayout.addView(mLoadingScreenLayout);
		
		RelativeLayout rootLayout = new RelativeLayout(currentContext);
		// Black fills whatever part of the root the content layout does not cover.
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.addView(mContentLayout);
		
		return rootLayout;
	}
	
	/**
	 * Creates a webview
	 */
	private PropellerSDKWebView createWebView(Context currentContext) {
		PropellerSDKWebView webView;
		
		webView = new PropellerSDKWebView(currentContext);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.enableMultiTouch(false);
		
		String loadingScreenColorCode = (String)PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(currentContext);
		// Color.parseColor throws IllegalArgumentException for an unrecognised colour string. The
		// same value is read again for the loading layout, so both backgrounds use the same
		// colour.
		int loadingScreenColor = Color.parseColor(loadingScreenColorCode);
		
		webView.setBackgroundColor(loadingScreenColor);
		
		return webView;
	}
	
	/**
	 * Creates a relative layout to contain the loading screen. This includes the loading screen image, flame image, 
	 * loading text and watermark
	 */
	private ViewGroup createLoadingScreenLayout(Context currentContext, PropellerSDKOrientation currentOrientation) {
		RelativeLayout relativeLayoutLoading;
		
		relativeLayoutLoading = new RelativeLayout(currentContext);
		relativeLayoutLoading.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		String loadingScreenColorCode = (String)PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(currentContext);
		int loadingScreenColor = Color.parseColor(loadingScreenColorCode);
		relativeLayoutLoading.setBackgroundColor(loadingScreenColor);

		Bitmap loadingScreenImage = getLoadingScreenImage(currentContext, currentOrientation);

		// Every failure path above ends here with null: no orientation category, a category other
		// than landscape or portrait, no cached image data, no stored path, or a failed decode or
		// scale. The application icon is then shown instead.
		if (loadingScreenImage == null) {
			loadingScreenImage = BitmapFactory.decodeResource(currentContext.getResources(), PropellerSDKUtil.getApplicationIconResId(currentContext));
		}

		RelativeLayout.LayoutParams imageLayoutParams;
		
		// The image view is sized exactly to the bitmap and uses ScaleType.CENTER, so no further
		// scaling happens at display time. All sizing is done when the bitmap is decoded.
		imageLayoutParams = new RelativeLayout.LayoutParams(loadingScreenImage.getWidth(), loadingScreenImage.getHeight());
		imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		mLoadingScreenImageView = new ImageView(currentContext);
		mLoadingScreenImageView.setLayoutParams(imageLayoutParams);
		mLoadingScreenImageView.setImageBitmap(loadingScreenImage);
		mLoadingScreenImageView.setScaleType(ScaleType.CENTER);
		relativeLayoutLoading.addView(mLoadingScreenImageView);

		Bitmap waterMarkBitmap = PropellerSDKUtil.getBitmapFromBase64String(LOADING_IMAGE_WATER_MARK);

		Bitmap loadingBitmap = PropellerSDKUtil.getBitmapFromBase64String(LOADING_IMAGE_ANIMATION);

		mLoadingScreenWaterMarkImageView = new ImageView(currentContext);
		mLoadingScreenWaterMarkImageView.setImageBitmap(waterMarkBitmap);
		mLoadingScreenWaterMarkImageView.setScaleType(ScaleType.CENTER);
		// The padding is on the right and bottom only, keeping the watermark 10px clear of the
		// bottom-right corner. The same value is added into the text margin below.
		mLoadingScreenWaterMarkImageView.setPadding(0, 0, LOADING_SCREEN_WATERMARK_PADDING, LOADING_SCREEN_WATERMARK_PADDING);

		int widthDifference = waterMarkBitmap.getWidth() + LOADING_SCREEN_WATERMARK_PADDING;

		mLoadingScreenLoadingImageView = new ImageView(currentContext);
		mLoadingScreenLoadingImageView.setImageBitmap(loadingBitmap);
		mLoadingScreenLoadingImageView.setScaleType(ScaleType.CENTER);
		
		// These dimensions are stored for the rotation pivot. The view wraps the unscaled bitmap,
		// so half of each dimension is the view's centre.
		mLoadingImageWidth = loadingBitmap.getWidth();
		mLoadingImageHeight = loadingBitmap.getHeight();

		mLoadingScreenLoadingTextView = new TextView(currentContext);
		// The text starts at "0%" and is later updated through getLoadingTextView.
		mLoadingScreenLoadingTextView.setText("0%");
		mLoadingScreenLoadingTextView.setTextSize(LOADING_SCREEN_LOADING_TEXT_SIZE);
		mLoadingScreenLoadingTextView.setTypeface(null, Typeface.BOLD);
		mLoadingScreenLoadingTextView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		mLoadingScreenLoadingTextView.setTextColor(LOADING_SCREEN_LOADING_TEXT_COLOR);

		// Set the water mark image to the bottom right
		RelativeLayout.LayoutParams waterMarkImageParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
		waterMarkImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		waterMarkImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		LinearLayout linearLayout = new LinearLayout(currentContext);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(mLoadingScreenWaterMarkImageView);
		linearLayout.setLayoutParams(waterMarkImageParams);
		relativeLayoutLoading.addView(linearLayout);

		// Set the loading text image to the bottom right
		RelativeLayout.LayoutParams loadingTextParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
		loadingTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		loadingTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The right margin equals the watermark width plus its padding, which places the text just
		// left of the watermark. For example, a 100px-wide watermark gives a 110px right margin,
		// plus the x offset of 0.
		loadingTextParams.setMargins(0, 0,  widthDifference + LOADING_SCREEN_TEXT_X_OFFSET, LOADING_SCREEN_TEXT_Y_OFFSET);

		linearLayout = new LinearLayout(currentContext);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(mLoadingScreenLoadingTextView);
		linearLayout.setLayoutParams(loadingTextParams);
		relativeLayoutLoading.addView(linearLayout);

		// Set the loading image image to the bottom right
		RelativeLayout.LayoutParams loadingImageParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
		loadingImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		loadingImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The loading image is placed at fixed offsets from the bottom-right corner, 90 and 34.
		// Unlike the text, these offsets do not depend on the watermark width.
		loadingImageParams.setMargins(0, 0,  LOADING_SCREEN_FLAME_X_OFFSET, LOADING_SCREEN_FLAME_Y_OFFSET);

		linearLayout = new LinearLayout(currentContext);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(mLoadingScreenLoadingImageView);
		linearLayout.setLayoutParams(loadingImageParams);
		relativeLayoutLoading.addView(linearLayout);
		
		return relativeLayoutLoading;
	}
	
	/**
	 * Returns a reference to the loading TextView
	 */
	public TextView getLoadingTextView() {
		return mLoadingScreenLoadingTextView;
	}
	
	/**
	 * Returns a reference to the loading ImageView
	 */
	public ImageView getLoadingImageView() {
		return mLoadingScreenLoadingImageView;
	}
	
	/**
	 * Rotates the loading image view by the given angle
	 */
	public void rotateLoadingImageView(float angle) {
		// View.setRotation only exists from API level 11. Older platforms rotate the drawn image
		// through an image matrix instead.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {  
			rotateImageView(angle);
        } else {
        	rotateImageView11(angle);
        }
	}
	
	/**
	 * Rotates an image view of platforms before API level 11, using a matrix
	 * 
	 * @param angle
	 */
	private void rotateImageView(float angle) {
		// A fresh matrix is built on every call, so the angle is absolute rather than added to the
		// previous rotation. The same holds for setRotation below.
		Matrix matrix = new Matrix(); 
		// This switches the scale type from CENTER to MATRIX for good, so after the first call the
		// image is placed only by the matrix.
		mLoadingScreenLoadingImageView.setScaleType(ScaleType.MATRIX);   
		matrix.postRotate(angle , mLoadingImageWidth/2, mLoadingImageHeight/2); 
		mLoadingScreenLoadingImageView.setImageMatrix(matrix);
	}
	
	/**
	 * Rotates an image view on devices from API level 11 onwards, using the view rotation
	 * 
	 * @param angle
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void rotateImageView11(float angle) {
		 mLoadingScreenLoadingImageView.setPivotX(mLoadingImageWidth / 2);   
	     mLoadingScreenLoadingImageView.setPivotY(mLoadingImageHeight / 2);
	     mLoadingScreenLoadingImageView.setRotation(angle);
	}
	
	/**
	 * Returns a bitmap containing the loading screen image that matches the specified maximum width and height
	 * dimensions, and is appropriate for the current device orientation
	 * 
	 * @param currentContext		the current context
	 * @param currentOrientation	the current orientation
	 */
	private Bitmap getLoadingScreenImage(Context currentContext, PropellerSDKOrientation currentOrientation) {
		Point displaySize = PropellerSDKUtil.getDisplaySize(currentContext);
		int maxWidth = displaySize.x;
		int maxHeight = displaySize.y;
		
		// Max width and height are some proportion of the total displayable canvas - this prevents the image
		// taking up more than specified proportions of the screen
		int maxWidthProportioned = Math.round(maxWidth * LOADING_SCREEN_IMAGE_CANVAS_RATIO) ;
		int maxHeightProportioned = Math.round(maxHeight * LOADING_SCREEN_IMAGE_CANVAS_RATIO);
			
		return getLoadingScreenImage(currentContext, currentOrientation, maxWidthProportioned, maxHeightProportioned);
	}
	
	/**
	 * Returns a loading screen image dependent on the current orientation
	 * 
	 * @param currentContext
	 * @param currentOrientation
	 * @param maxWidth
	 * @param maxHeight
	 */
	private Bitmap getLoadingScreenImage(Context currentContext, PropellerSDKOrientation currentOrientation, int maxWidth, int maxHeight) {
		// A null category yields no image, and the caller then uses the application icon.
		PropellerSDKOrientation orientationCategory = currentOrientation.category(currentContext);
		
		if (orientationCategory == null) {
			return null;
		}
		
		PropellerSDKDynamicData resourceKey;
		
		switch(orientationCategory) {
			case LANDSCAPE:
				resourceKey = PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN;
			break;
			case PORTRAIT:
				resourceKey = PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN;
			break;
			
			default:
				return null;
		}
		
		// Load the specified cached image data path
		
		Bundle imageData = PropellerSDKStorage.loadCachedImageData(currentContext);
		
		if (imageData == null) {
			return null;
		}
			
		// The path is null if the cached data has no entry for this orientation's key. That case
		// is handled by the null check in the next overload.
		String imagePath = imageData.getString(resourceKey.key());
				
		return getLoadingScreenImage(currentContext, imagePath, maxWidth, maxHeight);
	}
	
	/**
	 * Returns a bitmap containing the loading screen image specified by the filepath. If possible, the image
	 * can be created to match the maximum width and height dimensions 
	 * 
	 * @param currentContext
	 * @param imageFilepath
	 * @param maxWidth
	 * @param maxHeight
	 */
	private Bitmap getLoadingScreenImage(Context currentContext, String imageFilepath, int maxWidth, int maxHeight) {
		if (imageFilepath == null) {
			return null;
		}
		
		// Check what the image sizes are
		
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
		// no pixels. The real decode happens below with a separate Options object.
		BitmapFactory.decodeFile(imageFilepath, ops);
		
		// The decode ratio is the larger of the two overflow ratios, so the image keeps its aspect
		// ratio and touches the tighter limit. For example, a 2000x1000 file with limits 900x1600
		// gives 2.22 and 0.625, so the ratio is 2.22, the sample size is 2 and the target is
		// 900x450. Images smaller than the limits get a ratio below 1 and are enlarged. For
		// example, 400x300 becomes 900x675.
		float widthThreshold = (float)ops.outWidth / (float)maxWidth;
		float heightThreshold = (float)ops.outHeight / (float)maxHeight;
		float exceedRatio = Math.max(widthThreshold, heightThreshold);
		// Rounding a ratio below 0.5 gives 0, so it is clamped to 1. Images at or under the limits
		// are then decoded at full resolution, and only the later scale step changes their size.
		int decodeSize = Math.max(Math.round(exceedRatio), 1);
		int viewWidth = Math.round((float)ops.outWidth / exceedRatio);
		int viewHeight = Math.round((float)ops.outHeight / exceedRatio);
		
		// Create the bitmap optimized for the views
		// scaled using BitmapFactory.Options.inSampleSize as this creates the bitmap a lot more quickly
		// and uses a lot less memory resources
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = decodeSize;
		
		Bitmap bitmap = BitmapFactory.decodeFile(imageFilepath, options);
		
		if (bitmap == null) {
			return null;
		}
		
		// The sampled decode only roughly reduces the size. In the example, sample size 2 yields
		// about 1000x500, so this final step scales to the exact target. It is skipped when the
		// decoded size already matches.
		if ( (bitmap.getWidth() != viewWidth) || (bitmap.getHeight() != viewHeight) ) {
			// The bitmap dimensions aren't exactly as we want, scale it accordingly
			
			Bitmap temp = null;
			
			try {
				// Only the scaling is guarded. A failure here is logged and treated as having no
				// loading image.
				temp = Bitmap.createScaledBitmap(bitmap, viewWidth, viewHeight, true);
			} catch (Exception e) {
				// It's not really essential that we have the loading image, so log the error here and
				// carry on
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem creating loading screen image bitmap");
			}
			
			// The source bitmap is recycled whether or not scaling succeeded. If
			// createScaledBitmap threw, temp is still null and the method returns null, which
			// makes the caller fall back to the application icon. The scaled copy is only
			// requested when the size differs, so the recycled bitmap is never the one returned.
			bitmap.recycle();
			bitmap = temp;
		}
		
		return bitmap;
	}
	
	/**
	 * Returns a reference to the WebView
	 */
	public WebView getWebView() {
		return mWebView;
	}
	
	public void freeWebView() {
		// Unlike cleanUpWebView, this keeps the reference, so it can be followed by
		// cleanUpWebView.
		if(mWebView != null) {
    		mWebView.free();
    	}
	}
	
	/**
	 * Cleans up the webview and force signals the garbage collector
	 */
	public void cleanUpWebView() {
		if (mWebView != null) {
			mWebView.cleanUp();
			// The field is cleared after cleanUp, so later calls to freeWebView or cleanUpWebView
			// do nothing, and getWebView returns null from then on.
			mWebView = null;
			
			// Force signal the garbage collector
			System.gc();
		}
	}
	
	/**
	 * Updates the content layout dimensions
	 * <p>
	 * The content layout is sized to the given width and height, scaled by the canvas size
	 * 
	 * @param currentContext
	 * @param maxWidth
	 * @param maxHeight
	 * @param canvasSize
	 * 
	 * @return				if this operation was successful
	 */
	public boolean updateResourceViews(Context currentContext, int maxWidth, int maxHeight, float canvasSize) {
		ViewGroup.LayoutParams canvasLayoutParams = mContentLayout.getLayoutParams();
		// The size is the given dimension times canvasSize, rounded. For example, 1080x1920 at 0.8
		// gives 864x1536. This requires createContentView to have run first, because
		// mContentLayout is dereferenced without a check. The method always returns true.
		canvasLayoutParams.width =  Math.round(maxWidth * canvasSize);
		canvasLayoutParams.height =  Math.round(maxHeight * canvasSize);
		
		return true;
	}
	
	/**
	 * Shows the loading screen (if it's not already visible)
	 */
	public void showLoadingScreen() {
		// This requires createContentView to have run first, because the loading layout is
		// dereferenced without a check. The visibility is only changed when it differs.
		final int visibility = mLoadingScreenLayout.getVisibility();
		
		if (visibility != View.VISIBLE) {
			mLoadingScreenLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides the loading screen (if it's not already hidden)
	 */
	public void hideLoadingScreen() {
		// This requires createContentView to have run first. GONE, rather than INVISIBLE, also
		// takes the layout out of measurement.
		final int visibility = mLoadingScreenLayout.getVisibility();
		
		if (visibility != View.GONE) {
			mLoadingScreenLayout.setVisibility(View.GONE);
		}
	}
}
