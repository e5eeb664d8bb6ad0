package daldador.ui.widget;

/**
 * Called once per frame; frameTime is the time elapsed since the previous call.
 */
public interface WidgetAnimator<T>
{
	/**
	 * Met a jour les effets d'animation du widget
	 * @param widget widget a animer
	 * @param frameTime temps passe depuis le dernier appel
	 */
	public void update(T widget, long frameTime);
}
