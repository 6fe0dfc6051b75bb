package ru.cn.draggableview;

class Vector2f {

	float x;
	float y;
	
	public Vector2f(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public float abs() {
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Вычисляет проекцию текущего вектора на переданный
	 * 
	 * @param v Вектор
	 * @return Проекция
	 */
	public float projection(Vector2f v) {
		// For example, (3,4) onto (1,0) gives 3. A zero-length v gives NaN.
		return scalar(v) / v.abs();
	}

	/**
	 * Вычисляет скалярное произведение
	 * 
	 * @param v Вектор
	 * @return Скалярное произведение
	 */
	public float scalar(Vector2f v) {
		return x * v.x + y * v.y;
	}
}
