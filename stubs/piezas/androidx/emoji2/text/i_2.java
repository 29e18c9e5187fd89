// Suplente de compilación: EmojiCompat.InitCallback de Emoji2 con el nombre ofuscado i_2 (a = onInitialized).
package androidx.emoji2.text;

public abstract class i_2 {
   public void a() {
   }
}
